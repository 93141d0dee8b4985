package com.Renrivo.android.interfaces;

import android.view.View;

/**
 * Told when the user long-clicks the image of an article in the article list.
 */
public interface IArticleImageLongClickListener {
	/**
	 * @param _view the long-clicked image; its tag holds the article
	 */
	void onArticleImageLongClick(View _view);
}
