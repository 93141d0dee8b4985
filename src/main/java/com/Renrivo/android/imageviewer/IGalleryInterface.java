package com.Renrivo.android.imageviewer;

/**
 * Callbacks of the image gallery to the activity that shows it: a single tap on an image (or a
 * rotation of the screen) and the selection of another page.
 */
public interface IGalleryInterface
{
	/**
	 * @param _bShow true shows the gallery's controls, false lets the tap toggle them
	 * @param _bPortrait true if the screen is in portrait orientation
	 */
	public void onGallerySingleTap(boolean _bShow, boolean _bPortrait);

	/**
	 * @param _iPosition the page now shown
	 */
	public void onPageSelected(int _iPosition);
}
