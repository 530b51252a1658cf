/*
 * Plain data holder for one image: three URL strings, four int values named by single letters, and
 * four loading flags, all set by its one constructor.
 */
package image.pro;

public class ImageItem
{
	public String thumbnailURL="";
	public String originalImageURL="";
	public String originalPageURL="";
	int w=0, h=0, origW=0, origH=0;
	public boolean loadingThumbnailBitmap;
	public boolean finishedLoadingThumbnailBitmap;
	public boolean loadingOriginalBitmap;
	public boolean finishedLoadingOriginalBitmap;

	public ImageItem(String i_thumbnailURL, String i_originalImageURL, String i_originalPageURL, int i_w, int i_h, int i_origW, int i_origH)
	{
		thumbnailURL=i_thumbnailURL;
		originalImageURL=i_originalImageURL;
		originalPageURL=i_originalPageURL;
		w=i_w; h=i_h; origW=i_origW; origH=i_origH;
		// Every flag starts false; the shown code never sets any of them otherwise.
		loadingThumbnailBitmap=false;
		finishedLoadingThumbnailBitmap=false;
		loadingOriginalBitmap=false;
		finishedLoadingOriginalBitmap=false;
	}
}
