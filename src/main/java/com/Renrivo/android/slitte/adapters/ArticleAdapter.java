/*
 * Shows the article list and builds the order basket from it, which is a map from each ordered
 * copy's JSON text to the identical copies added so far. getView binds each row and hands it
 * shared listeners. A row click expands or collapses the row's details. Option clicks toggle
 * checkboxes, and plus and minus buttons add or remove one unit. Adding runs on a TaskExecutor
 * thread: it checks the balance, then the required options, then the article area, and then posts
 * the map change to the main looper. Removing runs directly on the calling thread. setCountText
 * totals the units of an article across all basket entries for the row labels, and
 * m_dSlitteProNoCard keeps one dialog of this class on screen at a time.
 */
package com.Renrivo.android.slitte.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.helpers.ExpandCollapseAnimation;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.IArticleImageLongClickListener;
import com.Renrivo.android.interfaces.ICallback;
import com.Renrivo.android.interfaces.ISetArticleInBasket;
import com.Renrivo.android.slitte.ArticleActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.ArticleOption;
import com.Renrivo.android.slitte.data.model.ArticleOptionGroup;
import com.Renrivo.android.slitte.data.model.ArticleOptionGroup.OptionGroupType;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.data.model.Settings;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.widgets.FontFitTextView;
import com.Renrivo.android.threads.TaskExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map.Entry;

public class ArticleAdapter extends ArrayAdapter<Article> {
	/**
	 * Duration in milliseconds of the expand and collapse animation, also used as the delay before
	 * scrolling to the last row, so the scroll happens after the row has grown.
	 */
	private static final int DROP_DOWN_TIME = 100;

	// Objects
	private ArticleActivity m_activity = null;
	/**
	 * List that getCount and getView read; setArticles replaces it, so rows follow it rather than
	 * the list first given to the superclass.
	 */
	private ArrayList<Article> m_alArticles = null;
	private LayoutInflater m_LayoutInflater = null;
	private ImageLoader m_ImageLoader = null;
	/**
	 * When false, getView clears each row image instead of asking ImageLoader for it.
	 */
	private boolean m_bLoadImages = true;
	private OnClickListener m_Listener = null;
	private View.OnClickListener m_OptionOnClickListener = null;
	private OnClickListener m_PlusOnClickListener = null;
	private OnClickListener m_MinusOnClickListener = null;
	private OnLongClickListener m_ArticleLongClickListener = null;
	private IArticleImageLongClickListener m_ArticleLongClickCallback = null;
	private ISetArticleInBasket m_SetArticlInBasketCallback = null;
	/**
	 * JSON key of the copy most recently added by addArticleToOrderlist, the same text used as its
	 * map key.
	 */
	private String m_strLastAddedArticleKey = null;
	/**
	 * Order map fetched from OrderArticleResManager at construction; insertion order matters,
	 * because removal walks it from the newest entry backwards.
	 */
	private LinkedHashMap<String, ArrayList<Article>> m_lhmOrderList = null;
	private ListView m_lvAtricles = null;
	/**
	 * Last dialog shown by this adapter or set from outside; new dialogs open only when it is null
	 * or no longer showing.
	 */
	private Dialog m_dSlitteProNoCard = null;

	/**
	 * Bound to the main looper so that order map changes and label updates made from background
	 * tasks run on the UI thread in posting order.
	 */
	private Handler m_handler = null;

	/**
	 * Hält alle Bestandteile eines Listitems
	 * 
	 */
	private static class ViewHolderArticleList {
		/**
		 * Reassigned on every bind, so click handlers always act on the article currently shown in
		 * the recycled row.
		 */
		Article article;
		ImageView ivImage;
		TextView tvName;
		TextView tvCount;
		TextView tvPrice;
		/**
		 * Expandable area holding description, options and plus/minus controls; getView resets its
		 * height to 0 before deciding whether it is open.
		 */
		View vDropDown;
		TextView tvTables;
		TextView tvText;
		LinearLayout llOptions;

		RelativeLayout rlControls;
		Button btnMinus;
		TextView tvExpandCount;
		Button btnPlus;
	}

	/**
	 * The callback must implement both IArticleImageLongClickListener and ISetArticleInBasket,
	 * since the same object is cast to the second type; a null callback passes the cast but
	 * disables the long-click handling.
	 */
	public ArticleAdapter(ListView _lvArticles, ArticleActivity _activity,
			ArrayList<Article> _alArticles,
			IArticleImageLongClickListener _callback) {
		
		super(SlitteApp.getAppContext(), 0, _alArticles);
		Logger.enter();

		this.m_handler = new Handler(SlitteApp.getAppContext().getMainLooper());
		this.m_lvAtricles = _lvArticles;
		this.m_activity = _activity;
		this.m_ImageLoader = ImageLoader.getInstance();

		this.m_alArticles = _alArticles;
		this.m_ArticleLongClickCallback = _callback;
		this.m_SetArticlInBasketCallback = (ISetArticleInBasket) _callback;
		this.m_LayoutInflater = (LayoutInflater) SlitteApp.getAppContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.m_lhmOrderList = OrderArticleResManager.getInstance()
				.getOrderList();

		// Consumes the long click only when a callback exists; returning false otherwise lets the
		// view fall back to its default behaviour.
		m_ArticleLongClickListener = new OnLongClickListener() {

			@Override
			public boolean onLongClick(View _view) {
				Logger.enter();
				boolean bResult = false;

				if (m_ArticleLongClickCallback != null) {
					m_ArticleLongClickCallback.onArticleImageLongClick(_view);
					bResult = true;
				}

				return bResult;
			}
		};

		// Ein click auf ein Article
		m_Listener = new OnClickListener() {

			@Override
			public void onClick(final View _view) {
				// The row's tag is the view holder set in getView, so the article and its views
				// come from the last bind of this recycled row.
				ViewHolderArticleList holder = (ViewHolderArticleList) _view
						.getTag();

				final Article article = holder.article;
				final TextView tvCount = holder.tvCount;
				final View vDropDown = holder.vDropDown;
				final TextView tvExpandCount = holder.tvExpandCount;

				// Position in the current list, used to check whether this is the last row;
				// indexOf returns -1 if the article is no longer in the list.
				final int iPosition = m_alArticles.indexOf(article);

				if (!holder.article.isSelected()) {
					_view.setBackgroundResource(R.color.list_expend_color);

					holder.article.setSelected(true);

					Settings settings = SlitteApp.getSettings();

					// Nur aufklappen, wenn Bestellmodus 1 aktiv ist oder es
					// eine Beschreibung bzw. Optionen gibt
					if (settings == null || settings.getOrderModeId() == 1
							|| !TextUtils.isEmpty(article.getDescription())
							|| article.getArticleOptions() != null) {
						// The unit count moves from the collapsed label to the one inside the
						// drop-down, so it is shown only once.
						setCountText(tvExpandCount, article, false, false);
						tvCount.setVisibility(View.GONE);

						// The drop-down is measured to its wrap-content height first, so the
						// animation and the bottom calculation below have a real target height.
						ExpandCollapseAnimation.setHeightForWrapContent(
								m_activity, vDropDown);
						// Where the row would end once expanded; for example a row ending at 900
						// px with a 300 px drop-down gives 1200, which exceeds an 1100 px list.
						int iBottom = (int) (_view.getBottom() + vDropDown
								.getLayoutParams().height);

						ExpandCollapseAnimation expandAni = new ExpandCollapseAnimation(
								vDropDown, DROP_DOWN_TIME);

						int iHeigth = m_lvAtricles.getHeight();

						if (iBottom > iHeigth) {
							expandAni
									.setAnimationListener(new AnimationListener() {

										@Override
										public void onAnimationStart(Animation _animation) {
										}

										@Override
										public void onAnimationRepeat(Animation _animation) {
										}

										@Override
										public void onAnimationEnd(Animation _animation) {
										}
									});
						}

						vDropDown.startAnimation(expandAni);

						// With more than two articles, expanding the last row scrolls the list to
						// the end after DROP_DOWN_TIME, so the opened details become visible.
						if (m_alArticles.size() > 2
								&& iPosition >= m_alArticles.size() - 1) {
							m_lvAtricles.postDelayed(new Runnable() {

								@Override
								public void run() {
									m_lvAtricles.setSelection(getCount() - 1);
								}
							}, DROP_DOWN_TIME);
						}

					}
				} else
                {
					// The collapse branch restores the normal background and shows the count again
					// in the compact label before animating the drop-down.
					_view.setBackgroundResource(R.color.background_color);
					holder.article.setSelected(false);
					setCountText(tvCount, article, false, false);

					tvCount.setVisibility(View.VISIBLE);

					ExpandCollapseAnimation expandAni = new ExpandCollapseAnimation(
							vDropDown, DROP_DOWN_TIME);
					vDropDown.startAnimation(expandAni);
				}
			}
		};

		m_OptionOnClickListener = new OnClickListener() {

			@Override
			public void onClick(final View _vOption) {
				// The parent is the options LinearLayout filled by getView, so its children sit in
				// the same order as the option list.
				ViewGroup vgParent = ((ViewGroup) _vOption.getParent());
				ArticleOption clickedArticleOption = (ArticleOption) _vOption
						.getTag();
				ArticleOptionGroup articleOptionGroup = clickedArticleOption
						.getArticleOptionGroup();
				// Options without an attached group object get their group from the database by
				// group id before the type check.
				if (articleOptionGroup == null) {
					articleOptionGroup = DBArticleManager.getInstance()
							.getOptionGroup(
									clickedArticleOption
											.getArticleOptionGroupId());
				}
				
				// This list was set by getView on every option of the article, so it holds all
				// sibling options of the row.
				ArrayList<ArticleOption> alArticleOptions = clickedArticleOption
						.getArticleOptions();
				// OptionItem umkehren
				clickedArticleOption.setChecked(!clickedArticleOption
						.isChecked());
				_vOption.findViewById(R.id.optionCheck).setBackgroundResource(
						clickedArticleOption.isChecked() ? R.drawable.checkbox_checked
								: R.drawable.checkbox_normal);

				// Combobox?
				if (articleOptionGroup.getOptionGroupType() == OptionGroupType.OptionGroupTypeCombobox
						&& clickedArticleOption.isChecked()) {
					ArticleOption articleOption;

					// In a combobox group, checking one option unchecks every other checked option
					// with the same group id; unchecking an option never touches the others.
					for (int i = 0; i < alArticleOptions.size(); i++) {
						articleOption = alArticleOptions.get(i);

						if (articleOption.getArticleOptionId() != clickedArticleOption
								.getArticleOptionId()) {
							if (articleOption.isChecked()
									&& articleOption.getArticleOptionGroupId() == clickedArticleOption
											.getArticleOptionGroupId()) {
								articleOption.setChecked(false);
								// Index i in the option list matches child i in the parent layout,
								// because getView adds one view per option in list order.
								vgParent.getChildAt(i)
										.findViewById(R.id.optionCheck)
										.setBackgroundResource(
												R.drawable.checkbox_normal);
							}
						}
					}
				}
			}
		};

		m_PlusOnClickListener = new OnClickListener() {

			@Override
			public void onClick(final View _view) {
				// The button tag is the row's article, set again on every bind.
				final Article article = (Article) _view.getTag();

				ICallback callback = new ICallback() {

					@Override
					public void callback() {
						final TextView tvExpandCount = (TextView) ((View) _view
								.getParent())
								.findViewById(R.id.tvExpandCount);
						
						// Artikel hinzugefuegt

						m_handler.post(new Runnable() {

							@Override
							public void run() {
								Logger.enter();
								setCountText(tvExpandCount, article, false,
										false);
							}
						});

					}
				};

				// addArticleToOrderlist posts the map insert to m_handler before it calls this
				// callback, so the recount posted here runs after the insert on the same looper
				// and already includes the new unit.
				addArticleToOrderlist(article, callback);
			}
		};

		m_MinusOnClickListener = new OnClickListener() {

			@Override
			public void onClick(final View _view) {
				Article article = (Article) _view.getTag();

				// Removal runs synchronously on the click thread, so no extra post is needed
				// before the count refresh.
				removeArticleFromOrderlist(article, _view);
			}
		};
	}

	/**
	 * Swaps the list and the image flag, then redraws; getCount and getView read the new list.
	 */
	public void setArticles(ArrayList<Article> _alArticles,
			boolean _bLoadImages) {
		Logger.enter();
		this.m_alArticles = _alArticles;
		this.m_bLoadImages = _bLoadImages;
		notifyDataSetChanged();
	}

	/**
	 * Ein Article der Liste hinzufuegen
	 * 
	 * @param _article
	 */
	public void addArticleToOrderlist(final Article _article,
			final ICallback _callback) {
		Logger.enter();

		// A null article does nothing. In Slitte-Pro without person data only a dialog is shown.
		// Otherwise all checks and the insert run in a background task.
		if (_article != null) {
			final PersonData personData = SlitteApp.getPersonData();

			// Wenn es sich um Slitte-Pro handelt, aber keine Karte vorliegt
			if (SlitteApp.isSlittePro() && personData == null) {

				// The cash button closes the dialog, clears the shared dialog field, and starts a
				// new card for the activity off the UI thread with a fixed card string.
				DialogInterface.OnClickListener oclCashPayment = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface _dialog, int _which) {
						_dialog.dismiss();
						m_dSlitteProNoCard = null;

						TaskExecutor.executeAsynchronous(new Runnable() {

							@Override
							public void run() {

								// initNewCard receives the shared dialog field, which was set to
								// null just before this task started.
								m_activity.initNewCard(
										"DUMMY_BARVK123",
										m_dSlitteProNoCard);
							}
						});
					}
				};

				// Barzahlung nur anbieten, wenn sie erlaubt ist
				if (!Preferences.getPreference(
						SlitteApp.getAppContext(),
						"PREFERENCES_KISOK_MODE_CASH_PAYMENT_ACTIVE", true)) {
					// When the cash payment preference is off (default on), the dialog offers only
					// the cancel button.
					m_activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							m_dSlitteProNoCard = DialogManager
									.show(m_activity,
											null,
											SlitteApp
													.getAppContext()
													.getString(
															R.string.slitte_pro_no_card),
											SlitteApp.getAppContext()
													.getString(R.string.cancel),
											null, true);
						}
					});
				} else {
					m_activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							m_dSlitteProNoCard = DialogManager
									.show(m_activity,
											null,
											SlitteApp
													.getAppContext()
													.getString(
															R.string.slitte_pro_no_card),
											SlitteApp.getAppContext()
													.getString(
															R.string.cash_payment),
											oclCashPayment,
											SlitteApp.getAppContext()
													.getString(R.string.cancel),
											null, true);
						}
					});
				}

				m_activity.setSlitteProNoCardForCancel(m_dSlitteProNoCard);
			} else {
				// The balance check may refresh person data through the network connector, so it
				// runs here rather than on the UI thread.
				TaskExecutor.executeAsynchronous(new Runnable() {

					@Override
					public void run() {
						Logger.enter();
						boolean bOptionsOkOrNonExistent;
						// Reicht das verfuegbare Guthaben?
						boolean bAvailableAmountOk = availableAmountOk(
								personData, _article);
						// Options are checked only after the balance passes, so a short balance
						// shows one dialog and never also the options dialog.
						if (bAvailableAmountOk) {
							bOptionsOkOrNonExistent = optionsOk(_article);

							// Alle Eigenschaften checked?
							if (!bOptionsOkOrNonExistent) {
								m_activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Logger.enter();
										// A new dialog opens only if none is stored or the stored
										// one has closed, so repeated plus taps do not stack
										// dialogs.
										if (m_dSlitteProNoCard == null) {
											m_dSlitteProNoCard = DialogManager
													.showOkDialog(
															m_activity,
															SlitteApp
																	.getAppContext()
																	.getString(
																			R.string.not_all_options_selected),
															null, true);
										} else if (!m_dSlitteProNoCard
												.isShowing()) {
											m_dSlitteProNoCard = DialogManager
													.showOkDialog(
															m_activity,
															SlitteApp
																	.getAppContext()
																	.getString(
																			R.string.not_all_options_selected),
															null, true);
										}
									}
								});
							}
							// Alle Optionen ok oder keine Optionen vorhanden
							else {
								// Darf der Artikel in die Liste?
								if (m_lhmOrderList != null) {
									// Area rule: the basket may hold articles of only one area. It
									// is checked only when the basket is not empty and the new
									// article has an area above 0.
									final long lArticleAreaId = _article
											.getArticleAreaId();

									// Nur pruefen, wenn schon Artikel bestellt
									// sind und der Artikel einen Bereich hat
									if (!m_lhmOrderList.isEmpty()
											&& lArticleAreaId > 0) {
										Article alOrderArticle;
										Collection<ArrayList<Article>> vOrderValues = m_lhmOrderList
												.values();
										Iterator<ArrayList<Article>> iteValues = vOrderValues
												.iterator();

										// Order Valueliste durchlaufen
										while (iteValues.hasNext()) {
											ArrayList<Article> alArticles = iteValues
													.next();

											// Wenn Artikel vorhanden
											if (alArticles != null
													&& !alArticles.isEmpty()) {
												// Each entry is judged by its first copy, and the
												// first entry whose article has an area decides. For
												// example, a basket with area 3 and a new article of
												// area 4 asks the question; a new article of area 3
												// passes.
												alOrderArticle = alArticles
														.get(0);

												// Artikel vorhanden und mit
												// Area
												if (alOrderArticle != null
														&& alOrderArticle
																.getArticleAreaId() > 0) {
													// Artikel mit anderer Area
													// als Area des neuen
													// Artikels
													if (alOrderArticle
															.getArticleAreaId() != lArticleAreaId) {
														// Yes clears the order for the new area through
														// OrderArticleResManager, then runs the whole add
														// again, including the balance and option checks.
														android.content.DialogInterface.OnClickListener oclYes = new android.content.DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface _oDialog,
																	int _iWhich) {
																_oDialog.dismiss();

																OrderArticleResManager
																		.getInstance()
																		.clearOrder(
																				lArticleAreaId);
																addArticleToOrderlist(
																		_article,
																		_callback);
															}
														};

														m_activity
																.runOnUiThread(new Runnable() {

																	@Override
																	public void run() {
																		Logger.enter();
																		if (m_dSlitteProNoCard == null) {
																			m_dSlitteProNoCard = DialogManager
																					.showYesNoDialog(
																							m_activity,
																							-1,
																							SlitteApp
																									.getAppContext()
																									.getString(
																											R.string.area_text),
																							oclYes,
																							null,
																							true);
																		} else if (!m_dSlitteProNoCard
																				.isShowing()) {
																			m_dSlitteProNoCard = DialogManager
																					.showYesNoDialog(
																							m_activity,
																							-1,
																							SlitteApp
																									.getAppContext()
																									.getString(
																											R.string.area_text),
																							oclYes,
																							null,
																							true);
																		}
																	}
																});

														// Returning here leaves the article out until the
														// user answers yes.
														return;
													}

													// The first entry with an area matched, so the other
													// entries need no check.
													break;
												}
											}
										} // while
									}

									// A copy goes into the basket so later changes to the list row
									// do not affect the order. Its selected flag is cleared before
									// the key is built from it.
									Article orderArticle = new Article(
											_article);
									orderArticle.setSelected(false);
									if (SlitteApp.isSlittePro()
											&& personData != null) {
										String strPersonId = personData
												.getPersonId();
										orderArticle.setPersonId(strPersonId);
									}
									// Copies with equal JSON share one map entry. For example, two
									// identical pizzas give one key with a list of 2, while a
									// different option choice gives a new key.
									final String strKey = orderArticle
											.toJSON().toString();

									// The map is changed only on the main looper, where
									// setCountText and the basket callback also read it.
									m_handler.post(new Runnable() {

										@Override
										public void run() {
											Logger.enter();
											if (!m_lhmOrderList.containsKey(strKey)) {
												ArrayList<Article> alArticles = new ArrayList<Article>();
												alArticles.add(orderArticle);

												m_lhmOrderList.put(strKey, alArticles);
											} else {
												ArrayList<Article> alArticles = m_lhmOrderList
														.get(strKey);

												alArticles.add(orderArticle);
											}

											m_SetArticlInBasketCallback
													.onUpdateArticleInBasket(
															strKey,
															orderArticle);
										}
									});

									// Any change to the basket resets the stored last order key to
									// -1.
									if (OrderArticleResManager.getInstance()
											.getLastOrderKey() != -1) {
										OrderArticleResManager.getInstance()
												.setLastOrderKey(-1);
									}

									// Same text as strKey, kept for getLastAddedArticleKey.
									m_strLastAddedArticleKey = orderArticle
											.toJSON().toString();

									// The callback runs on this background thread, possibly before
									// the posted insert has run, so callbacks that touch the UI
									// must post as the plus listener does.
									if (_callback != null) {
										_callback.callback();
									}
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Einen Artikel aus der Liste entfernen
	 * 
	 * @param _article
	 */
	private void removeArticleFromOrderlist(final Article _article,
			View _vRemove) {
		// Removes one unit of the article, taken from the newest basket entry whose last copy has
		// the same article id, and then refreshes the sibling count label.
		Logger.enter();

		if (_article != null) {
			// Iterating a copy of the entries allows removing a key from the map inside the loop
			// without disturbing the iteration.
			final ArrayList<Entry<String, ArrayList<Article>>> alReversed = new ArrayList<Entry<String, ArrayList<Article>>>(
					m_lhmOrderList.entrySet());

			// Starting at size() and stepping back visits the newest entries first, so minus
			// undoes the most recently added variant. For example, with [A plain, B, A with
			// option], A with option loses a unit first.
			for (final ListIterator<Entry<String, ArrayList<Article>>> it = alReversed
					.listIterator(m_lhmOrderList.size()); it.hasPrevious();) {
				Entry<String, ArrayList<Article>> entry = it.previous();
				ArrayList<Article> alArticles = entry.getValue();

				if (!alArticles.isEmpty()) {
					// Only the last copy is compared; all copies in one entry share the same JSON
					// and therefore the same article id.
					Article listArticle = alArticles.get(alArticles.size() - 1);

					if (listArticle != null
							&& listArticle.getArticleId() == _article
									.getArticleId()) {
						alArticles.remove(alArticles.size() - 1);

						if (alArticles.isEmpty()) {
							m_lhmOrderList.remove(entry.getKey());
						}

						// A null article tells the basket callback that this key lost a unit or
						// was removed.
						m_SetArticlInBasketCallback.onUpdateArticleInBasket(
								entry.getKey(), null);

						if (OrderArticleResManager.getInstance()
								.getLastOrderKey() != -1) {
							OrderArticleResManager.getInstance()
									.setLastOrderKey(-1);
						}

						// The plus and minus buttons share a parent with tvExpandCount, so the
						// label is found through the button's parent.
						if (_vRemove != null) {
							TextView tvExpandCount = (TextView) ((View) _vRemove
									.getParent())
									.findViewById(R.id.tvExpandCount);
							setCountText(tvExpandCount, _article, false, false);
						}

						break;
					}
				}
			}
		}
	}

	/**
	 * Returns true unless the balance check runs and the refreshed person data still cannot cover
	 * the article's total price; in that case it shows the shortfall and returns false. Amounts
	 * are integers in cents.
	 */
	private boolean availableAmountOk(PersonData _personData, Article _article) {
		Logger.enter();
		
		boolean bResult = false;
		Settings personDevice = SlitteApp.getSettings();
		// With no settings loaded, the skip value defaults to 0, which keeps the check active.
		int iSkipAccountCheck = personDevice != null ? personDevice
				.getSkipAccountCheck() : 0;
		boolean bNetPaymentActivated = Preferences.getPreference(SlitteApp.getAppContext(),
				"net_payment_activated", false);

		// Guthaben nur pruefen, wenn die Kontopruefung nicht uebersprungen
		// wird, es kein Slitte-Pro ist und Netpayment aktiv ist
		if (iSkipAccountCheck == 0 && !SlitteApp.isSlittePro()
				&& bNetPaymentActivated)
		{
			// Starting at -1 means missing person data always leads to a refresh.
			int iPrice = -1;
			int iActualArticlePrice = 0;

			if (_personData != null) {
				// For example, 500 available minus a total of 650 gives -150, which triggers the
				// refresh below.
				iPrice = _personData.getAmountAvailable() + iActualArticlePrice
						- _article.getTotalPrice(false);
			}

			if (iPrice < 0) {
				// Aktuelle Personendaten holen und erneut ueberpruefen
				PayBitSystemConnector.getInstance()
						.updatePersonData();

				// The value is read again after the refresh, so the second check uses the
				// refreshed data if the connector stored it.
				_personData = SlitteApp.getPersonData();
				if (_personData != null) {
					iPrice = _personData.getAmountAvailable()
							+ iActualArticlePrice - _article.getTotalPrice(false);

					if (iPrice < 0) {
						// The shortfall is shown positive in euros: -150 becomes 1.50 with the
						// default locale's decimal format, followed by a no-break space and the
						// euro sign.
						final String strAmount = String
								.format("%1.2f",
										iPrice * -1 / 100f)
								+ "\u00A0\u20AC";
								
								m_activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (m_dSlitteProNoCard == null) {
											m_dSlitteProNoCard = DialogManager
													.showOkDialog(
															m_activity,
															SlitteApp
																	.getAppContext()
																	.getString(
																			R.string.slitte_pro_insufficient_amount_available,
																			strAmount),
															null, true);
										}

										if (!m_dSlitteProNoCard.isShowing()) {
											m_dSlitteProNoCard = DialogManager
													.showOkDialog(
															m_activity,
															SlitteApp
																	.getAppContext()
																	.getString(
																			R.string.slitte_pro_insufficient_amount_available,
																			strAmount),
															null, true);
										}
									}
								});
					} else {
						bResult = true;
					}
				} else {
					// If person data is still missing after the refresh, adding is allowed.
					bResult = true;
				}
			} else {
				bResult = true;
			}

		} else {
			bResult = true;
		}
		return bResult;
	}

	/**
	 * Ueberprueft ob die Optionen des Artikels korrekt ausgewaehlt wurden
	 * 
	 * @param _article
	 */
	private boolean optionsOk(Article _article) {
		Logger.enter();
		
		// Returns true when the article has no option list. Otherwise it walks the options, checks
		// each group on its first option, and may return true early when it meets a checked option
		// that has no group object.
		boolean bOk = true;
		ArrayList<ArticleOption> alArticleOptions = null;
		ArticleOption option;
		ArticleOption inGroupOption;
		long lArticleOptionGroupId = -1;
		ArrayList<Long> alOptionGroupIds = null;
		alArticleOptions = _article.getArticleOptions();
		Iterator<ArticleOption> artikeloptionen;

		// Alle Option gruppen holen
		if (alArticleOptions != null) {
			alOptionGroupIds = new ArrayList<Long>();

			// Alle Option group ids holen
			groups:
			for (Iterator<ArticleOption> iterator = alArticleOptions
					.iterator(); iterator.hasNext();) {
				// For example, with A and B both in mandatory group 5 and only B checked, the
				// check at A finds B and moves on, so the result is true; with neither checked,
				// the result is false.
				option = iterator.next();

				if (option != null) {
					lArticleOptionGroupId = option.getArticleOptionGroupId();

					// Eine neue id
					if (!alOptionGroupIds.contains(lArticleOptionGroupId)) {
						// Group ids are recorded so each group is judged once, on the first option
						// seen with that id.
						alOptionGroupIds.add(lArticleOptionGroupId);

						// und diese ist beruecksichtigungspflichtig?
						if (option.getArticleOptionGroup() != null
								&& option.getArticleOptionGroup()
										.getMandatoryFlag()) {

							// Dann muss sie erfuellt sein
							// Dazu alle Modifikatoren nachsehn

							for (Iterator<ArticleOption> articleOptions2 = alArticleOptions
									.iterator(); articleOptions2.hasNext();) {
								// Every option in the list is scanned for a checked one with the
								// same group id, including options after the current one.
								inGroupOption = articleOptions2.next();

								if (inGroupOption != null) {
									if (inGroupOption.getArticleOptionGroupId() == option
											.getArticleOptionGroupId()) {
										if (inGroupOption.isChecked()) {
											// Gruppe erfuellt, naechste Gruppe pruefen
											continue groups;
										}
									}
								}
							}

							// Wenn die Gruppe beruecksichtigungspflichtig ist
							// und nichts checked ist
							bOk = false;
							// One unmet mandatory group fails the whole article, and the remaining
							// options are not checked.
							break;
						}
						// Oder falls die Gruppe kein Gruppenobjekt hat,
						// aber die Option ausgewaehlt ist
						else if (option.isChecked()
								&& option.getArticleOptionGroup() == null) {
							// A checked option without a group object ends the check at once with
							// success, whatever the later options are.
							return true;
						}
					}
					// Falls die Gruppe schon vorhanden ist und kein Gruppenobjekt hat
					else if (option.getArticleOptionGroup() == null) {
						// Falls die Option nicht selektiert ist
						if (!option.isChecked()) {
							// For a repeated group id with no group object and nothing checked,
							// the article is loaded again from its database article group. If any
							// of its options has a mandatory group, the flag is set to false.
							if (option.getArticleOptionGroup() == null) {
								ArrayList<Article> alTest = DBArticleManager
										.getInstance().getArticles(
												DBArticleManager.getInstance()
														.getArticleGroup(
																_article
																		.getArticleGroupId()),
												0);

								for (Iterator<Article> iterator2 = alTest
										.iterator(); iterator2.hasNext();) {
									Article articleTest = iterator2.next();

									if (articleTest.getArticleId() == _article
											.getArticleId()) {
										artikeloptionen = articleTest
												.getArticleOptions().iterator();
										while (artikeloptionen.hasNext()) {
											ArticleOption articleOption = artikeloptionen
													.next();

											if (articleOption
													.getArticleOptionGroup()
													.getMandatoryFlag()) {
												bOk = false;
												break;
											}
										}
										break;
									}
								}
							} else {
								// und wenn diese beruecksichtigungspflichtig
								// ist, ist die Auswahl nicht ok
								if (option.getArticleOptionGroup()
										.getMandatoryFlag()) {
									bOk = false;
								}
							}
						} else {
							// A checked repeat option without a group object also ends the check
							// with success.
							return true;
						}
					}
				}
			}
		}

		return bOk;
	}

	/**
	 * Linear search by id in the current list; returns null when no article matches.
	 */
	public Article getArticle(long _lArticleId) {
		Logger.enter();
		Article newArticle = null;

		for (Article article : m_alArticles) {
			if (article.getArticleId() == _lArticleId) {
				newArticle = article;
				break;
			}
		}

		return newArticle;
	}

	public String getLastAddedArticleKey() {
		return m_strLastAddedArticleKey;
	}

	public void setLoadImages(boolean _bLoadImages) {
		Logger.enter();
		this.m_bLoadImages = _bLoadImages;
	}

	/**
	 * Overridden so the row count follows m_alArticles, which setArticles can replace, and is 0
	 * when it is null.
	 */
	@Override
	public int getCount() {
		return m_alArticles == null ? 0 : m_alArticles.size();
	}

	@Override
	public View getView(final int _iPosition, View _view, ViewGroup _parent) {
		Logger.enter();

		ViewHolderArticleList viewHolder;

		// Views and listeners are set up only when a new row is inflated; recycled rows reuse the
		// holder stored in the tag.
		if (_view == null) {
			_view = m_LayoutInflater.inflate(R.layout.item_article, null);

			viewHolder = new ViewHolderArticleList();

			viewHolder.ivImage = (ImageView) _view.findViewById(R.id.ivImage);
			viewHolder.tvName = (TextView) _view.findViewById(R.id.tvName);
			viewHolder.tvCount = (TextView) _view.findViewById(R.id.tvCount);
			viewHolder.tvPrice = (TextView) _view.findViewById(R.id.tvPrice);
			viewHolder.vDropDown = _view.findViewById(R.id.rlArticleChild);
			viewHolder.tvTables = (TextView) _view.findViewById(R.id.tvTables);
			viewHolder.tvText = (TextView) _view.findViewById(R.id.tvText);
			viewHolder.llOptions = (LinearLayout) _view
					.findViewById(R.id.llOptions);
			viewHolder.rlControls = (RelativeLayout) _view
					.findViewById(R.id.rlControls);
			viewHolder.btnMinus = (Button) _view.findViewById(R.id.btnMinus);
			viewHolder.btnMinus.setOnClickListener(m_MinusOnClickListener);
			viewHolder.tvExpandCount = (TextView) _view
					.findViewById(R.id.tvExpandCount);
			viewHolder.btnPlus = (Button) _view.findViewById(R.id.btnPlus);
			viewHolder.btnPlus.setOnClickListener(m_PlusOnClickListener);

			_view.setOnClickListener(m_Listener);
			_view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderArticleList) _view.getTag();
		}

		// Everything below runs on every bind, because a recycled row may have shown a different
		// article.
		Article article = m_alArticles.get(_iPosition);

		viewHolder.article = article;
		// The buttons and the image carry the article in their tags, which the plus, minus and
		// long-click handlers read.
		viewHolder.btnMinus.setTag(article);
		viewHolder.btnPlus.setTag(article);

		viewHolder.ivImage.setTag(viewHolder.article);
		viewHolder.ivImage.setClickable(true);
		viewHolder.ivImage.setOnLongClickListener(m_ArticleLongClickListener);

		if (m_bLoadImages) {
			m_ImageLoader.load(article, viewHolder.ivImage);
		} else {
			viewHolder.ivImage.setImageBitmap(null);
		}

		viewHolder.tvName.setText(article.getArticleName());

		// Prices are in cents: 250 becomes 2.50 € with the default locale's decimal format. A
		// price of 0 or less hides the price but keeps its space.
		if (article.getPriceBrutto() > 0) {
			viewHolder.tvPrice.setText(String.format("%1.2f",
					(float) article.getPriceBrutto() / 100)
					+ " \u20AC");
			viewHolder.tvPrice.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tvPrice.setVisibility(View.INVISIBLE);
		}

		String strTablenumbers = article.getTables();
		Settings settings = SlitteApp.getSettings();

		// Wenn nicht Order nach Tables aktiviert
		if (TextUtils.isEmpty(strTablenumbers)
				|| (settings != null && settings.getOrderModeId() == 2)) {
			// Table numbers are hidden when empty or when order mode 2 is active.
			viewHolder.tvTables.setVisibility(View.GONE);
		} else {
			// Both separators become a comma and a space, so "1,2;3" is shown as "1, 2, 3" after
			// the label.
			strTablenumbers = strTablenumbers.replace(",", ", ").replace(";",
					", ");
			viewHolder.tvTables.setText(SlitteApp.getAppContext().getString(
					R.string.valid_tables_text)
					+ strTablenumbers);
			viewHolder.tvTables.setVisibility(View.VISIBLE);
		}

		if (!TextUtils.isEmpty(article.getDescription())) {
			viewHolder.tvText.setText(article.getDescription());
			viewHolder.tvText.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tvText.setVisibility(View.GONE);
		}

		// Wenn Optionen vorhanden, Optionen anzeigen
		ArrayList<ArticleOption> alOptions = article.getArticleOptions();

		if (alOptions != null) {
			// Old option views are removed first, or a recycled row would keep the options of the
			// article it showed before.
			viewHolder.llOptions.removeAllViews();
			ArticleOption articleOption;
			int iPriceBrutto;
			int iListViewBackground;

			for (int i = 0; i < alOptions.size(); i++) {
				articleOption = alOptions.get(i);
				// Each option gets the full list, which the option click listener uses to uncheck
				// siblings in a combobox group.
				articleOption.setArticleOptions(alOptions);

				LinearLayout llOption = (LinearLayout) m_LayoutInflater
						.inflate(R.layout.item_option, null);
				llOption.setTag(articleOption);
				llOption.setOnClickListener(m_OptionOnClickListener);
				FontFitTextView fftvOptionText = (FontFitTextView) llOption
						.findViewById(R.id.optionText);
				ImageView ivOptionCheck = (ImageView) llOption
						.findViewById(R.id.optionCheck);
				View vOptionGap = llOption.findViewById(R.id.optionGap);

				String strOptionText;
				iListViewBackground = articleOption.getListViewBackgroundId();
				iPriceBrutto = articleOption.getPriceBrutto();

				// A positive option price is appended as a surcharge: an option named Cheese at
				// 150 cents shows "Cheese (+1.50 €)".
				if (iPriceBrutto > 0) {
					strOptionText = articleOption.getArticleOptionName()
							+ " (+"
							+ String.format("%1.2f", iPriceBrutto / 100f)
							+ " \u20AC" + ")";
				} else {
					strOptionText = articleOption.getArticleOptionName();
				}

				// Text size is fitted between 5 and 14 so long option names stay inside the row.
				fftvOptionText.setMaxTextSize(14);
				fftvOptionText.setMinTextSize(5);
				fftvOptionText.setTextOverride(strOptionText);
				ivOptionCheck
						.setBackgroundResource(articleOption.isChecked() ? R.drawable.checkbox_checked
								: R.drawable.checkbox_normal);

				// A gap follows options with a bottom or full background, except the last one,
				// which keeps the layout's default gap visibility; other backgrounds hide the gap.
				if (iListViewBackground == R.drawable.bg_bottom
						|| iListViewBackground == R.drawable.bg_full) {
					if (i < alOptions.size() - 1) {
						vOptionGap.setVisibility(View.VISIBLE);
					}
				} else {
					vOptionGap.setVisibility(View.GONE);
				}

				viewHolder.llOptions.addView(llOption);
			}

			viewHolder.llOptions.setVisibility(View.VISIBLE);
		} else {
			viewHolder.llOptions.setVisibility(View.GONE);
		}

		// In order mode 2 the plus/minus controls are hidden.
		if (settings != null && settings.getOrderModeId() == 2) {
			viewHolder.rlControls.setVisibility(View.GONE);
		} else {
			viewHolder.rlControls.setVisibility(View.VISIBLE);
		}

		// The height is reset to 0 so that a collapsed row does not keep a recycled expanded
		// height; selected rows are measured again below.
		viewHolder.vDropDown.getLayoutParams().height = 0;

		if (!article.isSelected()) {
			_view.setBackgroundResource(R.color.background_color);
			setCountText(viewHolder.tvCount, article, false, false);

			viewHolder.vDropDown.setVisibility(View.GONE);

		} else {
			_view.setBackgroundResource(R.color.list_expend_color);
			viewHolder.tvCount.setVisibility(View.GONE);

			// Selected rows are redrawn already open at their wrap-content height, without
			// animation.
			ExpandCollapseAnimation.setHeightForWrapContent(m_activity,
					viewHolder.vDropDown);
			viewHolder.vDropDown.setVisibility(View.VISIBLE);

		}

		// The expanded label is refreshed on every bind so it shows the current basket count when
		// the row opens.
		setCountText(viewHolder.tvExpandCount, article, false, false);

		return _view;
	}

	/**
	 * Clears the checked flag on every option of every listed article. The row checkboxes change
	 * only when getView binds those rows again.
	 */
	public void uncheckArticleOptions() {
		if (m_alArticles != null) {
			ArrayList<ArticleOption> alOptions;

			for (Article article : m_alArticles) {
				alOptions = article.getArticleOptions();

				if (alOptions != null) {
					for (ArticleOption articleOption : alOptions) {
						if (articleOption.isChecked()) {
							articleOption.setChecked(false);
						}
					}
				}
			}
		}
	}

	/**
	 * Counts the basket units of the article over all entries, then sets the label on the main
	 * looper. Every call in this class passes false for both flags, so the plain "Nx" text is the
	 * one shown.
	 */
	private void setCountText(final TextView _textView, Article _article,
			final boolean _bNumberAsText, final boolean _bGreyNumber) {
		int iCount = 0;

		// Entries are matched by the article id of their first copy, so variants with different
		// options are added together. For example, entries of sizes 2 and 1 for article 7 give 3.
		for (ArrayList<Article> alItem : m_lhmOrderList.values()) {
			if (!alItem.isEmpty()) {
				Article article = alItem.get(0);

				if (article.getArticleId() == _article.getArticleId()) {
					iCount += alItem.size();
				}
			}
		}

		final int iMaxCount = iCount;

		// The count is taken on the calling thread, but the TextView is changed only inside the
		// posted runnable on the main looper.
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.enter();
				if (iMaxCount > 0) {
					if (iMaxCount == 1) {
						if (_bNumberAsText) {
							_textView.setText(SlitteApp.getAppContext()
									.getString(R.string.chosen));
						} else if (_bGreyNumber) {
							_textView.setText(Html.fromHtml("<font color='"
									+ SlitteApp
											.getAppContext()
											.getResources()
											.getColor(R.color.grey)
									+ "'>"
									+ iMaxCount
									+ "x </font>"
									+ SlitteApp.getAppContext().getString(
											R.string.chosen)));
						} else {
							_textView.setText(iMaxCount
									+ "x "
									+ SlitteApp.getAppContext().getString(
											R.string.chosen));
						}
					} else {
						if (_bNumberAsText) {
							_textView.setText(StaticMethods.numberToString(
									SlitteApp.getAppContext(), iMaxCount)
									+ SlitteApp.getAppContext().getString(
											R.string.times)
									+ SlitteApp.getAppContext().getString(
											R.string.chosen));
						} else if (_bGreyNumber) {
							_textView.setText(Html.fromHtml("<font color='"
									+ SlitteApp
											.getAppContext()
											.getResources()
											.getColor(R.color.grey)
									+ "'>"
									+ iMaxCount
									+ "x </font>"
									+ SlitteApp.getAppContext().getString(
											R.string.chosen)));
						} else {
							_textView.setText(iMaxCount
									+ "x "
									+ SlitteApp.getAppContext().getString(
											R.string.chosen));
						}
					}

					_textView.setVisibility(View.VISIBLE);
				} else {
					// With a count of 0, the label is hidden and cleared, so a recycled row shows
					// no old count.
					_textView.setVisibility(View.GONE);
					_textView.setText("");
				}
			}
		});
	}

	/**
	 * Only clears the selected flags; the rows show as collapsed the next time getView binds them.
	 */
	public void collapseItems() {
		Logger.enter();
		for (Article article : m_alArticles) {
			if (article.isSelected()) {
				article.setSelected(false);
			}
		}
	}

	/**
	 * Lets the caller register its own dialog, so the is-showing checks above also cover it.
	 */
	public void setLoadDialogForCancel(Dialog dia) {
		this.m_dSlitteProNoCard = dia;
	}
	
	/**
	 * Replaces the activity used to show dialogs, run code on the UI thread and measure
	 * drop-downs.
	 */
	public void setActivity(ArticleActivity activity){
		this.m_activity = activity;
	}
}
