package com.Renrivo.android.interfaces;

import com.Renrivo.android.slitte.data.model.Article;

/**
 * Told when an article is put into the basket or taken out of it.
 */
public interface ISetArticleInBasket {
	/**
	 * @param _key the key of the article's entry in the order
	 * @param _settedArticle the article put into the basket, or null when it was taken out
	 */
	void onUpdateArticleInBasket(String _key, Article _settedArticle);
}
