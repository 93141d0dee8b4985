/*
 * Holds one article, both as a catalogue item and as an ordered line with amounts, paid count and
 * chosen options. Instances are built from a database cursor row, a server JSON object, a Parcel
 * or another article, and are turned back into JSON by toJSON for sending an order. Prices are
 * kept as integers in hundredths: the JSON constructor scales decimal prices up by 100, and toJSON
 * scales them back down. The option list feeds both getTotalPrice and toJSON, where only checked
 * options are summed or sent unless all are requested.
 */
package com.Renrivo.android.slitte.data.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.Renrivo.android.database.manager.DBImageManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An article
 */
public class Article implements Parcelable, Comparable<Article> {
    /**
     * Zero means no id was set; each constructor leaves it at zero when its source has no id.
     */
    private long m_lArticleId = 0;
    private String m_strArticleName = null;
    private String m_strDescription = null;
    /**
     * Integer price in hundredths; the JSON constructor turns 4.5 into 450, and toJSON turns 450
     * back into 4.5.
     */
    private int m_iPriceBrutto = 0;
    private long m_lArtikelGroupId = 0;
    /**
     * Filled only from a non-null JSON "ArticleOptionGroups" array or the setter; the Parcel form
     * does not carry it.
     */
    private long[] m_laArticleOptionGroupIds = null;
    public boolean m_bDeleteFlag = false;
    public long m_lSortId = 0;
    private long m_lImageId = 0;
    /**
     * Not part of the Parcel or JSON forms; it is set through setImage, setArticleImage or the
     * copy constructor.
     */
    private ArticleImage m_Image = null;
    /**
     * Null means the article has no options; getNumberOfOptions and getTotalPrice treat null as
     * empty.
     */
    private ArrayList<ArticleOption> m_alArticleOptions = null;

    /**
     * Read back through getTables, which hides it when the app is an order location.
     */
    private String m_strTables = null;

    // the following attributes are used by the order
    private long m_lOrderArticleId = 0;
    private long m_lOrderTime = 0;
    private long m_lOrderId = 0;
    private int m_iAmount = 0;
    /**
     * Compared with m_iAmount by getUnpaidAmount.
     */
    private int m_iPaidAmount = 0;
    private boolean m_bSelected = false;
    private String m_strPersonId = null;
    private int m_iTableCheck = 0;
    private boolean m_bPlusAndMinusButtonEnabled = true;
    private long m_lArticleAreaId = 0;

    public Article() {
        Logger.enter();
    }

    /**
     * Constructor with cursor as parameter
     *
     * @param _articleCursor
     *          the cursor that contains the data
     */
    public Article(Cursor _articleCursor) {
        int iCursorColumnIndex;

        // columns are looked up by name; missing columns keep their defaults
        iCursorColumnIndex = _articleCursor.getColumnIndex("_id");
        // getColumnIndex returns -1 for an absent column, so each field is read only when its
        // column is in the row.
        if (iCursorColumnIndex != -1) m_lArticleId = _articleCursor.getLong(iCursorColumnIndex);

        iCursorColumnIndex = _articleCursor.getColumnIndex("pricebrutto");
        // Read as an integer without the ×100 scaling used for JSON, so the column must hold the
        // same hundredths units as the field.
        if (iCursorColumnIndex != -1) m_iPriceBrutto = _articleCursor.getInt(iCursorColumnIndex);

        iCursorColumnIndex = _articleCursor.getColumnIndex("articlename");
        if (iCursorColumnIndex != -1) m_strArticleName = _articleCursor.getString(iCursorColumnIndex);

        iCursorColumnIndex = _articleCursor.getColumnIndex("description");
        if (iCursorColumnIndex != -1) m_strDescription = _articleCursor.getString(iCursorColumnIndex);

        iCursorColumnIndex = _articleCursor.getColumnIndex("articlegroupid");
        if (iCursorColumnIndex != -1) m_lArtikelGroupId = _articleCursor.getLong(iCursorColumnIndex);

        iCursorColumnIndex = _articleCursor.getColumnIndex("imageid");
        if (iCursorColumnIndex != -1) m_lImageId = _articleCursor.getLong(iCursorColumnIndex);

        iCursorColumnIndex = _articleCursor.getColumnIndex("sortid");
        if (iCursorColumnIndex != -1) m_lSortId = _articleCursor.getLong(iCursorColumnIndex);

        iCursorColumnIndex = _articleCursor.getColumnIndex("tables");
        if (iCursorColumnIndex != -1) m_strTables = _articleCursor.getString(iCursorColumnIndex);
    }

    /**
     * Copy constructor
     *
     * @param _article
     *        The article that should be copied
     */
    public Article(Article _article) {
        m_lArticleId = _article.getArticleId();
        m_strArticleName = _article.getArticleName();
        m_strDescription = _article.getDescription();
        m_iPriceBrutto = _article.getPriceBrutto();
        m_lArtikelGroupId = _article.getArticleGroupId();
        // The array and the image reference are shared with the source, so changing an element of
        // the group id array affects both articles.
        m_laArticleOptionGroupIds = _article.getArticleOptionGroupIds();
        m_lSortId = _article.getSortId();
        m_lImageId = _article.getImageId();
        m_Image = _article.getImage();
        // Each option goes through ArticleOption's copy constructor into a new list, so checking
        // an option on the copy leaves the source untouched; a null list stays null.
        if (_article.getArticleOptions() != null) {
            this.m_alArticleOptions = new ArrayList<>();
            for (ArticleOption option: _article.getArticleOptions()) {
                this.m_alArticleOptions.add(new ArticleOption(option));
            }
        }

        // Goes through getTables, so in the order-location case the copy gets null tables.
        m_strTables = _article.getTables();
        m_lOrderArticleId = _article.getOrderArticleId();
        m_lOrderTime = _article.getOrderTime();
        m_lOrderId = _article.getOrderId();
        m_iAmount = _article.getAmount();
        m_iPaidAmount = _article.getPaidAmount();
        m_bSelected = _article.isSelected();
        m_strPersonId = _article.getPersonId();
        m_lArticleAreaId = _article.getArticleAreaId();
    }

    public Article(JSONObject _jsonArticle) {
        try {
            // Each key is optional and a missing key keeps the field default; on a JSONException,
            // fields parsed before the failure keep their values and the rest stay at defaults.
            if(_jsonArticle.has("ArticleID")) {
                m_lArticleId = _jsonArticle.getLong("ArticleID");
            }
            if(_jsonArticle.has("ArticleName")) {
                m_strArticleName = _jsonArticle.getString("ArticleName");
            }
            if(_jsonArticle.has("Description")) {
                m_strDescription = _jsonArticle.getString("Description");
            }
            if(_jsonArticle.has("PriceBrutto")) {
                // The decimal price becomes hundredths and is rounded, e.g. 4.5 becomes 450.
                m_iPriceBrutto = (int) Math.round(_jsonArticle.getDouble("PriceBrutto") * 100);
            }
            if(_jsonArticle.has("ArticleGroupID")) {
                m_lArtikelGroupId = _jsonArticle.getLong("ArticleGroupID");
            }
            if (_jsonArticle.has("DeleteFlag")) {
                // Any positive integer counts as deleted; zero or a negative value leaves it
                // false.
                m_bDeleteFlag = _jsonArticle.getInt("DeleteFlag") > 0 ? true : false;
            }
            if (_jsonArticle.has("SortID")) {
                m_lSortId = _jsonArticle.getLong("SortID");
            }
            if(_jsonArticle.has("ImageID")) {
                m_lImageId = _jsonArticle.getLong("ImageID");
            }
            // A JSON null array is skipped as well as a missing one, leaving the field null.
            if(_jsonArticle.has("ArticleOptionGroups") && !_jsonArticle.isNull("ArticleOptionGroups")) {
                JSONArray jsonArticleOptionGroups = _jsonArticle.getJSONArray("ArticleOptionGroups");
                this.m_laArticleOptionGroupIds = new long[jsonArticleOptionGroups.length()];
                for (int i = 0; i < jsonArticleOptionGroups.length(); i++) {
                    this.m_laArticleOptionGroupIds[i] = jsonArticleOptionGroups.getLong(i);
                }
            }
            if (_jsonArticle.has("Tables")) {
                m_strTables = _jsonArticle.getString("Tables");
            }
            if(_jsonArticle.has("OrderArticleID")) {
                m_lOrderArticleId = _jsonArticle.getLong("OrderArticleID");
            }
            if(_jsonArticle.has("OrderTime")) {
                m_lOrderTime = _jsonArticle.getLong("OrderTime");
            }
            if(_jsonArticle.has("OrderID")) {
                m_lOrderId = _jsonArticle.getLong("OrderID");
            }
            if(_jsonArticle.has("Price")) {
                // "Price" is read after "PriceBrutto", so when both are present this value wins.
                m_iPriceBrutto = (int) Math.round(_jsonArticle.getDouble("Price") * 100);
            }

            // parse the article options
            if (!_jsonArticle.isNull("Options")) {
                m_alArticleOptions = new ArrayList<>();
                JSONArray jsonArticleOptions = _jsonArticle.getJSONArray("Options");
                for(int iArticleOption = 0; iArticleOption < jsonArticleOptions.length(); iArticleOption++) {
                    JSONObject jsonArticleOption = jsonArticleOptions.getJSONObject(iArticleOption);
                    ArticleOption articleOption = new ArticleOption(jsonArticleOption);
                    m_alArticleOptions.add(articleOption);
                }
            }
            if (_jsonArticle.has("Amount")) {
                m_iAmount = _jsonArticle.getInt("Amount");
            }
            if (_jsonArticle.has("PaidAmount")) {
                m_iPaidAmount = _jsonArticle.getInt("PaidAmount");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns zero when the option list is null.
     */
    public int getNumberOfOptions() {
        int iNumberOfOptions = 0;
        if (m_alArticleOptions != null) {
            iNumberOfOptions = m_alArticleOptions.size();
        }
        return iNumberOfOptions;
    }

    public void setArticleId(long _lArticleId) {
        this.m_lArticleId = _lArticleId;
    }

    public long getArticleId() {
        return m_lArticleId;
    }

    public void setPriceBrutto(int _iPriceBrutto) {
        this.m_iPriceBrutto = _iPriceBrutto;
    }

    public int getPriceBrutto() {
        return m_iPriceBrutto;
    }

    public void setArticleName(String _strArticleName) {
        this.m_strArticleName = _strArticleName;
    }

    public void setTables(String _strTables) {
        this.m_strTables = _strTables;
    }

    public String getArticleName() {
        return m_strArticleName;
    }

    public String getDescription() {
        return m_strDescription;
    }

    public void setArticleGroupId(long _lArticleGroupId) {
        this.m_lArtikelGroupId = _lArticleGroupId;
    }

    /**
     * An int overload so int ids need no cast; it widens into the long field.
     */
    public void setArticleGroupId(int _iArticleGroupId) {
        this.m_lArtikelGroupId = _iArticleGroupId;
    }

    public long getArticleGroupId() {
        return m_lArtikelGroupId;
    }

    public void setArticleOptionGroupIds(long[] _laArticleOptionGroups) {
        this.m_laArticleOptionGroupIds = _laArticleOptionGroups;
    }

    public long[] getArticleOptionGroupIds() {
        return m_laArticleOptionGroupIds;
    }

    public void setDeleteFlag(boolean _bDeleteFlag) {
        this.m_bDeleteFlag = _bDeleteFlag;
    }

    public boolean hasDeleteFlag() {
        return m_bDeleteFlag;
    }

    public void setDescription(String _descritption) {
        this.m_strDescription = _descritption;
    }

    public void setSortId(long _lSortId) {
        this.m_lSortId = _lSortId;
    }

    public long getSortId() {
        return m_lSortId;
    }

    public void setImage(ArticleImage _image) {
        this.m_Image = _image;
    }

    public void setImageId(long _lImageId) {
        this.m_lImageId = _lImageId;
    }

    /**
     * An int overload, widened into the long field like the group id overload.
     */
    public void setImageId(int _iImageId) {
        this.m_lImageId = _iImageId;
    }

    public long getImageId() {
        return m_lImageId;
    }

    public ArticleImage getImage() {
        return this.m_Image;
    }

    public void setArticleOptions(ArrayList<ArticleOption> _alArticleOptions) {
        this.m_alArticleOptions = _alArticleOptions;
    }

    public ArrayList<ArticleOption> getArticleOptions() {
        return this.m_alArticleOptions;
    }

    /**
     * In an order location this always returns null whatever was stored.
     */
    public String getTables() {
        // there is no need for the tables in the restaurant ordering case
        return SlitteApp.isOrderLocation() ? null : m_strTables;
    }

    public void setSelected(boolean _bSelected) {
        this.m_bSelected = _bSelected;
    }

    public long getOrderArticleId() {
        return this.m_lOrderArticleId;
    }

    public long getOrderTime() {
        return this.m_lOrderTime;
    }

    public long getOrderId() {
        return this.m_lOrderId;
    }

    public int getAmount() {
        return this.m_iAmount;
    }

    public int getPaidAmount() {
        return this.m_iPaidAmount;
    }

    public void setPaidAmount (int nPaid) {
        this.m_iPaidAmount = nPaid;
    }

    /**
     * Example: amount 3 with 1 paid gives 2. Nothing stops the result going negative if the paid
     * count exceeds the amount.
     */
    public int getUnpaidAmount() {
        return this.m_iAmount - this.m_iPaidAmount;
    }

    public boolean isSelected() {
        return this.m_bSelected;
    }

    public void setPersonId(String _strPersonId) {
        this.m_strPersonId = _strPersonId;
    }

    public String getPersonId() {
        return this.m_strPersonId;
    }

    public void setTableCheck(int _iTableCheck) {
        this.m_iTableCheck = _iTableCheck;
    }

    public int getTableCheck() {
        return this.m_iTableCheck;
    }

    public void setPlusAndMinusButtonEnabled(boolean _bEnabled) {
        this.m_bPlusAndMinusButtonEnabled = _bEnabled;
    }

    public boolean isPlusAndMinusButtonEnabled() {
        return this.m_bPlusAndMinusButtonEnabled;
    }

    public void setArticleAreaId(long _lArticleAreaId) {
        this.m_lArticleAreaId = _lArticleAreaId;
    }

    public long getArticleAreaId() {
        return this.m_lArticleAreaId;
    }

    /**
     * Gets the total price of the article including the prices of the options
     *
     * @return The total price of the article including the prices of the options
     */
    public int getTotalPrice(boolean _bAllOptions) {
        // Starts from the article's own price and adds option prices in the same hundredths units.
        // Example: price 350 with a checked option of 50 and an unchecked one of 100 gives 400, or
        // 500 when all options are requested.
        int iTotalPrice = this.m_iPriceBrutto;

        if (m_alArticleOptions != null) {
            for (ArticleOption option : m_alArticleOptions) {
                // With _bAllOptions false only checked options count; with true every option
                // counts.
                if (_bAllOptions || option.isChecked()) {
                    iTotalPrice += option.getPriceBrutto();
                }
            }
        }
        return iTotalPrice;
    }

    /**
     * Converts an order article to JSON
     *
     * @return The order article as a JSONObject
     * null if something went wrong
     */
    public JSONObject toJSON() {
        JSONObject jsonArticle = null;
        try {
            jsonArticle = new JSONObject();

            jsonArticle.put("ArticleID", this.m_lArticleId);
            // Hundredths are divided by 100 and rounded to two decimals, e.g. 450 is sent as 4.5.
            jsonArticle.put("PriceBrutto",
                Math.round((this.m_iPriceBrutto / 100.0) * 100.0) / 100.0);
            jsonArticle.put("AreaID", this.m_lArticleAreaId);

            // add the ordered options
            if (m_alArticleOptions != null && !m_alArticleOptions.isEmpty()) {
                JSONArray options = new JSONArray();
                for (ArticleOption option : m_alArticleOptions) {
                    if (option.isChecked()) {
                        options.put(option.toJSON());
                    }
                }
                if (options.length() > 0) {
                    jsonArticle.put("OrderArticleOptions", options);
                }
            }
            if (this.m_strPersonId != null) {
                // The person id is sent only when set, after passing through
                // StaticMethods.removeInvalidChars.
                jsonArticle.put("PersonID",
                    StaticMethods.removeInvalidChars(this.m_strPersonId));
            }
        } catch(JSONException exception) {
            exception.printStackTrace();
            // Callers get null rather than a half-filled object when any put fails.
            jsonArticle = null;
        }

        return jsonArticle;
    }

    // sort ascending
    @Override
    public int compareTo(Article anotherArticle) {
        // Orders articles by name with String.compareTo, so this article's name must be non-null
        // and a null name on the other article throws a NullPointerException.
        return this.m_strArticleName.compareTo(anotherArticle.getArticleName());
    }

    /**
     * Used by the Android framework and by Parcel readers to rebuild articles from the layout
     * written by writeToParcel.
     */
    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    /**
     * Fields must be read in exactly the order writeToParcel writes them; any change to one method
     * needs the same change in the other, or later fields are read from the wrong bytes.
     */
    protected Article(Parcel in) {
        m_lArticleId = in.readLong();
        m_strArticleName = in.readString();
        m_strDescription = in.readString();
        m_iPriceBrutto = in.readInt();
        m_lArtikelGroupId = in.readLong();
        // Booleans travel as one byte, where any non-zero value means true.
        m_bDeleteFlag = in.readByte() != 0;
        m_lSortId = in.readLong();
        m_lImageId = in.readLong();
        m_strTables = in.readString();
        m_lOrderArticleId = in.readLong();
        m_lOrderTime = in.readLong();
        m_lOrderId = in.readLong();
        m_iAmount = in.readInt();
        m_iPaidAmount = in.readInt();
        m_bSelected = in.readByte() != 0;
        m_strPersonId = in.readString();
        m_iTableCheck = in.readInt();
        m_bPlusAndMinusButtonEnabled = in.readByte() != 0;
        m_lArticleAreaId = in.readLong();

        // The list is created before reading, so an unparceled article always has a list, never
        // null.
        m_alArticleOptions = new ArrayList<>();
        // Options are rebuilt through ArticleOption.CREATOR, so they must be written with
        // writeTypedList of the same element type.
        in.readTypedList(m_alArticleOptions, ArticleOption.CREATOR);
    }

    @Override
    public int describeContents() {
        // Zero signals that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The option group ids, the image and the image reference are not written, so they are
        // absent after a Parcel round trip.
        dest.writeLong(m_lArticleId);
        dest.writeString(m_strArticleName);
        dest.writeString(m_strDescription);
        dest.writeInt(m_iPriceBrutto);
        dest.writeLong(m_lArtikelGroupId);
        dest.writeByte((byte) (m_bDeleteFlag ? 1 : 0));
        dest.writeLong(m_lSortId);
        dest.writeLong(m_lImageId);
        dest.writeString(m_strTables);
        dest.writeLong(m_lOrderArticleId);
        dest.writeLong(m_lOrderTime);
        dest.writeLong(m_lOrderId);
        dest.writeInt(m_iAmount);
        dest.writeInt(m_iPaidAmount);
        dest.writeByte((byte) (m_bSelected ? 1 : 0));
        dest.writeString(m_strPersonId);
        dest.writeInt(m_iTableCheck);
        dest.writeByte((byte) (m_bPlusAndMinusButtonEnabled ? 1 : 0));
        // Written before the option list to match the read order in the Parcel constructor.
        dest.writeLong(m_lArticleAreaId);
        dest.writeTypedList(m_alArticleOptions);
    }

    public void setArticleImage(long imageId) {
        // Replaces any image already set with the one DBImageManager returns for the given id,
        // independent of m_lImageId.
        m_Image = DBImageManager.getInstance().getImage(imageId);
    }
}
