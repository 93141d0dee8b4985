/*
 * Holds one feed entry as a Parcelable model covering several kinds of entry, such as posts,
 * events, orders, albums and Facebook prompts, told apart by an int type code. An entry is built
 * empty and filled through setters, built from an Event, built as a Facebook login or check-in
 * prompt, or rebuilt from a Parcel in the same field order that writeToParcel uses. compareTo
 * sorts entries newest first by creation timestamp, and getFormatedTime builds a time label that
 * depends on the type, then caches it. The animation and image-loaded flags, the ImageView, the
 * bitmap and the cached label are never parceled.
 */
package com.Renrivo.android.slitte.data.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

import java.util.ArrayList;

/**
 * Model News representing Posts in App.
 *
 */
public class News implements Parcelable, Comparable<News>
{
    //--Types--//

    final static public int TYPE_NEW_VERSION = -5;
    /**
     * The Event constructor chooses between TYPE_ETICKETS and TYPE_EVENT, and the boolean
     * constructor chooses between TYPE_FB_LOGIN and TYPE_FB_CHECKIN.
     */
    final static public int TYPE_ETICKETS = -2;
    final static public int TYPE_NEWS = 1;
    final static public int TYPE_EVENT = 2;
    final static public int TYPE_ORDER = 3;
    final static public int TYPE_FB_LOGIN = 10;
    final static public int TYPE_FB_CHECKIN = 20;
    final static public int TYPE_RSS_FEED = 50;
    final static public int TYPE_SHARED = 60;
    final static public int TYPE_VIDEO = 70;
    final static public int TYPE_AD_BANNER = 80;
    /**
     * prepareFormatedTime has its own case for TYPE_ALBUM, TYPE_EVENT and TYPE_SHARED, and every
     * other type goes to its default branch.
     */
    final static public int TYPE_ALBUM = 90;

    /**
     * Android calls this to rebuild entries through the protected Parcel constructor and to
     * allocate typed arrays.
     */
    public static final Creator<News> CREATOR = new Creator<News>()
    {
        @Override
        public News createFromParcel(final Parcel _source)
        {
            return new News(_source);
        }

        @Override
        public News[] newArray(int _size)
        {
            return new News[_size];
        }
    };
    //--Basics--//
    private long m_lId = 0;
    /**
     * compareTo sorts by this value, and every time label except the TYPE_EVENT one is built from
     * it.
     */
    private long m_lCreationTimestamp = 0;
    /**
     * Holds one of the TYPE_ constants; the default 0 matches none of them, so it falls to the
     * default time format.
     */
    private int m_iType = 0;
    private String m_strName = null;
    private String m_strCaption = null;
    private String m_strMessage = null;
    private String m_strUrl = null;
    private String m_strDescription = null;
    /**
     * Stays null for entries made by the no-argument or boolean constructors until setAllImageUrls
     * is called; only the Event and Parcel constructors allocate a list.
     */
    private ArrayList<NewsImage> m_alImageUrls = null;
    private boolean m_bDeleted = false;
    /**
     * Defaults to an empty string rather than null, unlike the other text fields.
     */
    private String m_strPostedBy = "";

    // ORDER

    private int m_iOrderId = 0;
    private int m_iOrderNo = 0;
    private String m_strPickupTime = null;
    private int m_iExpirationTimestamp = 0;

    //--Parameter to manage News Entry--//
    private boolean m_bSelected = false;
    private boolean m_bRead = false;
    private boolean m_fFitTitleInTitleTextView = false;
    /**
     * Stores an eImagePosition ordinal rather than the enum, and the default NONE is ordinal 4.
     */
    private int m_iImagePosition = eImagePosition.NONE.ordinal();
    /**
     * Neither this flag nor the next is parceled, so both are false again after a Parcel round
     * trip.
     */
    private boolean m_bHasAnimated = false;
    private boolean m_isImageLoaded = false;

    // Event
    private long m_lEventStartTime = 0;

    // from where
    private String m_strTappName = "";

    //album
    private long m_lAlbumID = 0;
    /**
     * Gets appended to album labels, and it picks the singular photo text only when it is exactly
     * 1.
     */
    private int m_iAlbumCount = 0;

    private Bitmap m_bitmapDummy = null;
    /**
     * Field initializers run for every constructor, including the Parcel one, so each News creates
     * an ImageView and needs the application context to be ready.
     */
    private ImageView m_ivNewsImage = new ImageView(SlitteApp.getAppContext());
    /**
     * getFormatedTime fills this cache on its first call; no setter clears it, so later changes to
     * the type, timestamps or album count do not alter a label that has already been built.
     */
    private String m_strFormatedTime = null;

    //--Constructors--//

    public News()
    {
    }

    /**
     * Builds a news entry from an event
     *
     * @param _event
     */
    public News(final Event _event)
    {
        // The list gets exactly one NewsImage, the event picture link with both numeric arguments
        // set to 0.
        m_alImageUrls = new ArrayList<>();
        this.m_lId = _event.getId();
        // The creation timestamp is set to the event start, so compareTo orders events by when
        // they begin.
        this.m_lCreationTimestamp = _event.getStartTimeInt();
        this.m_lEventStartTime = _event.getStartTimeInt();
        // Any positive e-ticket value makes the entry TYPE_ETICKETS, and zero or a negative value
        // makes it TYPE_EVENT.
        if (_event.getIsETicket() > 0)
            this.m_iType = TYPE_ETICKETS;
        else
            this.m_iType = TYPE_EVENT;
        this.m_strName = _event.getName();
        // A null description is replaced with an empty string, so the message is never null for
        // event entries.
        this.m_strMessage = _event.getDescription() == null ? "" : _event.getDescription();
        this.m_alImageUrls.add(new NewsImage(0, 0, _event.getPictureLink()));
        this.m_strUrl = _event.getURL();
    }

    public News(final boolean _bFBLoginMessage)
    {
        Logger.enter();
        // Both branches mark the prompt as read and take its text from string resources; the name,
        // URL and image list stay null.
        if (_bFBLoginMessage)
        {
            m_iType = TYPE_FB_LOGIN;
            m_strMessage = SlitteApp.getAppContext().getString(R.string.facebook_ticker_text);
            m_bRead = true;
        }
        else
        {
            m_iType = TYPE_FB_CHECKIN;
            m_strMessage = SlitteApp.getAppContext().getString(R.string.facebook_ticker_check_in);
            m_bRead = true;
        }
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so a field added to one
     * method must go into the other at the same position.
     */
    protected News(final Parcel _source)
    {
        m_lId = _source.readLong();
        m_lCreationTimestamp = _source.readLong();
        m_lEventStartTime = _source.readLong();
        m_iType = _source.readInt();
        m_strName = _source.readString();
        m_strCaption = _source.readString();
        m_strMessage = _source.readString();
        m_strUrl = _source.readString();
        m_strDescription = _source.readString();
        m_bDeleted = _source.readByte() != 0;
        m_iOrderId = _source.readInt();
        m_iOrderNo = _source.readInt();
        m_strPickupTime = _source.readString();
        m_iExpirationTimestamp = _source.readInt();
        m_bSelected = _source.readByte() != 0;
        m_bRead = _source.readByte() != 0;
        m_fFitTitleInTitleTextView = _source.readByte() != 0;
        m_iImagePosition = _source.readInt();

        // A fresh list is allocated here, so the rebuilt entry gets its own list object.
        m_alImageUrls = new ArrayList<>();
        _source.readList(m_alImageUrls, null);

        m_strPostedBy = _source.readString();
        m_strTappName = _source.readString();

        m_lAlbumID = _source.readLong();
        m_iAlbumCount = _source.readInt();
    }

    public void setType(int _iType)
    {
        m_iType = _iType;
    }

    /**
     * Compare base informations of two news entries
     *
     * @param _news
     * @return
     */
    public boolean equalBaseInfos(final News _news)
    {
        // Returns true at once for the same reference; otherwise it compares only the id, creation
        // timestamp, type, name, message, image list and URL, and ignores the caption,
        // description, flags and order data. Because equals is called on this entry's name,
        // message, list and URL, those four must be non-null here.
        return _news == this || m_lId == _news.getId() && m_lCreationTimestamp == _news.getCreationTimestamp() &&
                m_iType == _news.getType() && m_strName.equals(_news.getName()) && m_strMessage.equals(_news.getMessage())
                && m_alImageUrls.equals(_news.getImageUrls()) && m_strUrl.equals(_news.getUrl());
    }

    //---GETTER / SETTER---//

    public long getId()
    {
        return m_lId;
    }

    public void setId(long _id)
    {
        m_lId = _id;
    }

    public long getCreationTimestamp()
    {
        return m_lCreationTimestamp;
    }

    public void setCreationTimeStamp(long _timestamp)
    {
        m_lCreationTimestamp = _timestamp;
    }

    public int getType()
    {
        return m_iType;
    }

    public String getName()
    {
        return m_strName;
    }

    public void setName(String _name)
    {
        m_strName = _name;
    }

    public String getCaption()
    {
        return m_strCaption;
    }

    public void setCaption(String _caption)
    {
        m_strCaption = _caption;
    }

    public String getMessage()
    {
        return m_strMessage;
    }

    public String getTrimmedMessage()
    {
        // CRLF is first collapsed to LF, so each line break becomes a single space. For example,
        // "Hi\r\nthere\r" becomes "Hi\nthere\r", then "Hi\nthere", then "Hi there". A null or
        // empty message gives "".
        return TextUtils.isEmpty(m_strMessage) ? ""
                : m_strMessage.replace("\r\n", "\n").replace("\r", "").replace("\n", " ").trim();
    }

    public void setUrl(final String _strUrl)
    {
        m_strUrl = _strUrl;
    }

    public String getUrl()
    {
        return m_strUrl;
    }

    public String getDescription()
    {
        return m_strDescription;
    }

    public void setDesciption(String _descrption)
    {
        m_strDescription = _descrption;
    }

    public boolean isDeleted()
    {
        return m_bDeleted;
    }

    public ArrayList<NewsImage> getImageUrls()
    {
        return m_alImageUrls;
    }

    public void setAllImageUrls(final ArrayList<NewsImage> _alAllUrls)
    {
        m_alImageUrls = _alAllUrls;
    }

    public void setRead(final boolean _bRead)
    {
        m_bRead = _bRead;
    }

    public boolean isRead()
    {
        return m_bRead;
    }

    public void setFitTitleInTitleTextView(final boolean _fFitTitleInTitleTextView)
    {
        m_fFitTitleInTitleTextView = _fFitTitleInTitleTextView;
    }

    public boolean fitTitleInTitleTextView()
    {
        return m_fFitTitleInTitleTextView;
    }

    public int getOrderId()
    {
        return m_iOrderId;
    }

    public void setOrderId(int _orderid)
    {
        m_iOrderId = _orderid;
    }

    public int getOrderNo()
    {
        return m_iOrderNo;
    }

    public void setOrderNo(int _orderNo)
    {
        m_iOrderNo = _orderNo;
    }

    public String getPickupTime()
    {
        return m_strPickupTime;
    }

    public void setPickUpTime(String _pickupTime)
    {
        m_strPickupTime = _pickupTime;
    }

    public int getExpirationTimestamp()
    {
        return m_iExpirationTimestamp;
    }

    public void setExpirationTime(int _expirationTime)
    {
        m_iExpirationTimestamp = _expirationTime;
    }

    public void setSelected(final boolean _bSelected)
    {
        m_bSelected = _bSelected;
    }

    public boolean isSelected()
    {
        return m_bSelected;
    }

    public int getImagePosition()
    {
        return m_iImagePosition;
    }

    public void setImagePosition(final int _iImagePosition)
    {
        m_iImagePosition = _iImagePosition;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // The write order must match the Parcel constructor field for field.
        dest.writeLong(m_lId);
        dest.writeLong(m_lCreationTimestamp);
        dest.writeLong(m_lEventStartTime);
        dest.writeInt(m_iType);
        dest.writeString(m_strName);
        dest.writeString(m_strCaption);
        dest.writeString(m_strMessage);
        dest.writeString(m_strUrl);
        dest.writeString(m_strDescription);
        // Each boolean is written as a single byte, 1 or 0, and read back as a nonzero test.
        dest.writeByte((byte) (m_bDeleted ? 1 : 0));
        dest.writeInt(m_iOrderId);
        dest.writeInt(m_iOrderNo);
        dest.writeString(m_strPickupTime);
        dest.writeInt(m_iExpirationTimestamp);
        dest.writeByte((byte) (m_bSelected ? 1 : 0));
        dest.writeByte((byte) (m_bRead ? 1 : 0));
        dest.writeByte((byte) (m_fFitTitleInTitleTextView ? 1 : 0));
        dest.writeInt(m_iImagePosition);
        dest.writeList(m_alImageUrls);
        dest.writeString(m_strPostedBy);
        dest.writeString(m_strTappName);

        dest.writeLong(m_lAlbumID);
        dest.writeInt(m_iAlbumCount);
    }

    @Override
    public int compareTo(final News _another)
    {
        // Returns -1 when this entry is newer, so an ascending sort lists the newest entries
        // first. For example, timestamps 200 and 100 give -1, and two different entries with equal
        // timestamps give 0.
        return m_lCreationTimestamp > _another.getCreationTimestamp() ? -1
                : m_lCreationTimestamp < _another.getCreationTimestamp() ? 1 : 0;
    }

    public boolean isHasAnimated()
    {
        return m_bHasAnimated;
    }

    public void setHasAnimated(final boolean _bHasAnimated)
    {
        m_bHasAnimated = _bHasAnimated;
    }

    public String getPostedBy()
    {
        return m_strPostedBy;
    }

    public void setPostedBy(final String _strPostedBy)
    {
        m_strPostedBy = _strPostedBy;
    }

    public long getEventStartTime()
    {
        return m_lEventStartTime;
    }

    public void setEventStartTime(final long _lEventStartTime)
    {
        m_lEventStartTime = _lEventStartTime;
    }

    public String getTappName()
    {
        return m_strTappName;
    }

    public void setTappName(final String _strTappName)
    {
        m_strTappName = _strTappName;
    }

    public void setMessages(final String _strMessage)
    {
        Logger.enter();
        this.m_strMessage = _strMessage;
    }

    public long getAlbumID()
    {
        return m_lAlbumID;
    }

    public void setAlbumID(final long _lAlbumID)
    {
        m_lAlbumID = _lAlbumID;
    }

    public int getAlbumCount()
    {
        return m_iAlbumCount;
    }

    public void setAlbumCount(final int _iAlbumCount)
    {
        m_iAlbumCount = _iAlbumCount;
    }

    public Bitmap getBitmapDummy()
    {
        return m_bitmapDummy;
    }

    public void setBitmapDummy(final Bitmap _bitmapDummy)
    {
        m_bitmapDummy = _bitmapDummy;
    }

    public void setNewsImageView(final ImageView _im)
    {
        m_ivNewsImage = _im;
    }

    public ImageView getNewsImageView()
    {
        return m_ivNewsImage;
    }

    public boolean isImageLoaded()
    {
        return m_isImageLoaded;
    }

    public void setIsImageLoaded(final boolean _isLoaded)
    {
        m_isImageLoaded = _isLoaded;
    }

    public String getFormatedTime()
    {
        // The label is built on the first call and the cached string is returned from then on.
        if (m_strFormatedTime == null)
            m_strFormatedTime = prepareFormatedTime(this);

        return m_strFormatedTime;
    }

    private String prepareFormatedTime(final News _news)
    {
        String formattedText = null;

        int iImageCount;
        switch (_news.getType())
        {

            case News.TYPE_ALBUM:
                iImageCount = _news.getAlbumCount();
                // The label is the formatted creation time, then ", ", then the count, then a
                // photo text appended straight after the count. A count of 1 uses
                // album_photo_text, and any other count such as 3 uses album_photos_text.
                formattedText = StaticMethods.getTimeStringUTC(_news.getCreationTimestamp(),
                        false, false, true, true, true) + ", " + iImageCount
                        + (iImageCount == 1 ? SlitteApp.getAppContext().getString(R.string.album_photo_text) : SlitteApp.getAppContext().getString(R.string.album_photos_text));
                break;

            case News.TYPE_EVENT:
                // Uses the event start time and the seven-argument overload of getTimeStringUTC.
                formattedText = StaticMethods.getTimeStringUTC(_news.getEventStartTime(),
                        true, true, true, true, false, true);
                break;

            case News.TYPE_SHARED:
                // Passes the same arguments as the default branch, so shared entries get the same
                // label as the default types.
                formattedText = StaticMethods.getTimeStringUTC(_news.getCreationTimestamp(), true,
                        false, true, true, false);
                break;

            default:
                formattedText = StaticMethods.getTimeStringUTC(_news.getCreationTimestamp(),
                        true, false, true, true, false);
        }
        return formattedText;
    }

    /**
     * The order of these constants matters because m_iImagePosition stores and parcels their
     * ordinals, so reordering them would change the meaning of stored values.
     */
    public static enum eImagePosition
    {
        TOP, BOTTOM, LEFT, RIGHT, NONE
    }

}
