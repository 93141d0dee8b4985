/*
 * Feeds conversation threads into an Android list. Each row shows the thread's name or "Anonym", a
 * profile picture loaded by user ID, the last date and the text of the last message. The adapter
 * keeps its own sorted copy, m_alJsonThreads, which getView reads. The base ArrayAdapter holds the
 * list passed to the constructor and supplies the row count. add and addAll write to both lists,
 * then re-sort the copy and redraw, while replaceThreadWithSameUID and setReadFlag change only the
 * copy.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.json.intercom.JsonInterComMessageModel;
import com.Renrivo.android.slitte.json.intercom.JsonInterComThreadModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Adapter to display the available threads
 */
public class InterComThreadAdapter extends ArrayAdapter<JsonInterComThreadModel>
{
    /**
     * Sorted copy read by getView; the positions given to getView and setReadFlag index into this
     * list.
     */
    private ArrayList<JsonInterComThreadModel> m_alJsonThreads	= null;
    private Context m_context									= null;
    private Handler m_handler									= null;

    public InterComThreadAdapter(Context _context, ArrayList<JsonInterComThreadModel> _jsonThreads)
    {
        super(_context, R.layout.item_intercom_thread, _jsonThreads);
        Logger.enter();

        this.m_context = _context;
        this.m_handler = new Handler(this.m_context.getMainLooper());

        // The copy starts empty and is filled only from a non-empty argument; sorting touches only
        // this copy, never the list the base adapter holds.
        this.m_alJsonThreads = new ArrayList<JsonInterComThreadModel>();
        if (_jsonThreads != null && _jsonThreads.size() > 0)
        {
            this.m_alJsonThreads.addAll(_jsonThreads);
        }
    }

    @Override
    public View getView(final int _nPosition, View _vConvertView, ViewGroup _vParent)
    {
        Logger.enter();

        // A new row is inflated on every call, so the name colour set below always starts from the
        // layout default.
        View vInterComThreadItem = LayoutInflater.from(this.m_context).inflate(R.layout.item_intercom_thread, null);
        TextView tvInterComThreadUserName = (TextView) vInterComThreadItem.findViewById(R.id.tvInterComThreadItemUserName);
        TextView tvInterComThreadDate = (TextView) vInterComThreadItem.findViewById(R.id.tvInterComThreadItemDate);
        TextView tvInterComThreadText = (TextView) vInterComThreadItem.findViewById(R.id.tvInterComThreadItemText);
        ImageView ivInterComThreadUserImage = (ImageView) vInterComThreadItem.findViewById(R.id.ivInterComThreadUserPic);

        String strFBUserID = this.m_alJsonThreads.get(_nPosition).getFBUserID();
        // The picture is requested only when a user ID is present; the URL is built from that ID
        // and loaded as a profile image type.
        if (!TextUtils.isEmpty(strFBUserID))
        {
            String strImageURL = new String("http://graph.facebook.com/" + strFBUserID + "/picture?type=normal");
            ImageLoader.getInstance().load(strImageURL, ivInterComThreadUserImage, FileManager.eImageTypes.FacebookImage);
        }

        // TextUtils.isEmpty treats null and an empty name alike, so either falls back to "Anonym".
        String strName = "Anonym";
        if (!TextUtils.isEmpty(this.m_alJsonThreads.get(_nPosition).getName()))
        {
            strName = this.m_alJsonThreads.get(_nPosition).getName();
        }

        tvInterComThreadUserName.setText(strName);

        // Read threads get a grey name; unread ones keep the colour the layout gives.
        if (this.m_alJsonThreads.get(_nPosition).isReadFlag())
        {
            tvInterComThreadUserName.setTextColor(this.m_context.getResources().getColor(R.color.account_grey));
        }

        tvInterComThreadDate.setText(StaticMethods.getTimeStringUTC(this.m_alJsonThreads.get(_nPosition).getLastDate(), false, false, true, false, false));

        // The last entry of the messages list is the preview; with a null or empty list the text
        // view stays as inflated. setSelected(true) is what lets a marquee-ellipsized TextView
        // scroll.
        if (this.m_alJsonThreads.get(_nPosition).getMessages() != null && this.m_alJsonThreads.get(_nPosition).getMessages().size() > 0)
        {
            tvInterComThreadText.setText(((JsonInterComMessageModel) this.m_alJsonThreads.get(_nPosition).getMessages().get(this.m_alJsonThreads.get(_nPosition).getMessages().size() - 1)).getMessage());
            tvInterComThreadText.setSelected(true);
        }

        return vInterComThreadItem;
    }

    public void replaceThreadWithSameUID(JsonInterComThreadModel _newThread)
    {
        Logger.enter();

        // Every thread whose UID matches, ignoring case, is replaced, not only the first; with no
        // match the list is just re-sorted by the model's natural order.
        for (int i = 0; i < this.m_alJsonThreads.size(); i++)
        {
            if (this.m_alJsonThreads.get(i).getThreadUID().equalsIgnoreCase(_newThread.getThreadUID()))
            {
                this.m_alJsonThreads.set(i, _newThread);
            }
        }

        Collections.sort(this.m_alJsonThreads);
        notifyDataSetChanged();
    }

    public void setReadFlag(int _nPosition, boolean _bIsRead)
    {
        Logger.enter();

        // _nPosition indexes the sorted copy, the same order getView reads.
        this.m_alJsonThreads.get(_nPosition).setReadFlag(_bIsRead);
        notifyDataSetChanged();
    }

    @Override
    public void addAll(Collection<? extends JsonInterComThreadModel> _collection)
    {
        // The base list and the copy are both appended so the count from the base stays equal to
        // the copy's size; only the copy is sorted.
        super.addAll(_collection);

        Logger.enter();

        this.m_alJsonThreads.addAll(_collection);
        Collections.sort(this.m_alJsonThreads);
        notifyDataSetChanged();
    }

    @Override
    public void add(JsonInterComThreadModel _object)
    {
        super.add(_object);

        Logger.enter();

        this.m_alJsonThreads.add(_object);
        Collections.sort(this.m_alJsonThreads);
        notifyDataSetChanged();
    }
}
