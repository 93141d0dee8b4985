/*
 * Shows a string as a row of large bold one-character views, and when the string changes it fades
 * only the changed characters to their new value on staggered timers. Callers pass each value to
 * refreshTextViews: the first call fills the row without animation, and later calls compare
 * against oldValue and the text on screen. makeTextViews picks which views to drop or add and the
 * delay for each, and makeTextView creates the view or schedules its fade.
 */
package com.Renrivo.android.slitte.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.slitte.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CustomTextSwitcher extends LinearLayout {

    ArrayList<TextView> textViews = new ArrayList<TextView>();
    private LinearLayout contentLayout = null;

    private String oldValue = "";

    private Context m_context = null;
    private Activity m_activity = null;

    private boolean isNotInitialized = true;

    public CustomTextSwitcher(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        m_context = _context;
        // The cast requires an Activity context, because fades are posted with runOnUiThread; any
        // other Context throws ClassCastException here.
        m_activity = (Activity) m_context;
        LayoutInflater layoutInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.custom_text_switcher, this);
        contentLayout = (LinearLayout) findViewById(R.id.customTextSwitcherContent);
    }

    public void refreshTextViews(String _value) {
        // Reading the flag before clearing it means only the first call skips animation, even when
        // that value equals oldValue and so draws nothing.
        makeTextViews(_value, isNotInitialized);
        isNotInitialized = false;
    }

    private void makeTextViews(String _value, boolean _first) {
        String chars = _value;
        String oldChars = oldValue;
        int intervall = 150;
        int delay = 0;

        if (!chars.equals(oldChars)) {

            if (oldChars.length() != chars.length()) {
                int size = textViews.size();
                // This removes index 0 repeatedly, because i-- undoes the i++, until there are no
                // more views than characters. Surplus views therefore go from the front: five
                // views and a three-character value drop the first two.
                for (int i = 0; i < textViews.size(); i++) {
                    if (chars.length() < size) {
                        contentLayout.removeViewAt(i);
                        textViews.remove(i);
                        size = size - 1;
                        i--;
                    }
                }
            }

            if (textViews.size() == 0) {
            }

            int z = chars.length() - oldChars.length();
            int x = 0;

            for (int i = 0; i < chars.length(); i++) {
                // x counts positions that have no view yet or whose character differs, ignoring
                // case, from the view's text; on the first call x stays 0.
                if (!_first && (i >= textViews.size() || !(String.valueOf(chars.charAt(i)).equalsIgnoreCase("" + textViews.get(i).getText())))) {
                    x = x + 1;
                }
            }

            // each changed character starts its animation one interval earlier than the one before
            delay = (x + 1) * intervall;
            boolean b = false;

            for (int i = 0; i < chars.length(); i++) {
                b = false;
                // z is the number of added characters, so the first z positions each append a new
                // view; on the first call every position does.
                if (i < z || _first) {
                    b = true;
                }

                makeTextView(String.valueOf(chars.charAt(i)), b, i, _first, delay);
                // The animated text is only set when its timer fires, so a changed position still
                // differs here and the delay drops by 150 ms: three changes get 600, 450 and 300.
                if (!_first && !(String.valueOf(chars.charAt(i)).equalsIgnoreCase("" + textViews.get(i).getText())))
                    delay = delay - intervall;
            }
            oldValue = _value;
        }
    }

    private void makeTextView(String _value, boolean _newTextView, final int count, boolean first, final long _when) {
        if (_newTextView) {
            TextView tv = new TextView(m_context);
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 55.0f);
            tv.setTypeface(null, Typeface.BOLD);
            contentLayout.addView(tv);
            textViews.add(tv);
        }
        if ((_value.equalsIgnoreCase("" + textViews.get(count).getText())) || first) {
            textViews.get(count).setText(_value);
        } else {
            final String tmp = _value;
            final Timer t = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling from inside its own task ends this one-shot Timer's thread once
                    // run returns.
                    t.cancel();
                    // Views may only be touched on the UI thread, and this code runs on the
                    // Timer's thread.
                    m_activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            final Animation in = new AlphaAnimation(0.0f, 1.0f);
                            in.setDuration(500);
                            final Animation out = new AlphaAnimation(1.0f, 0.3f);
                            out.setDuration(400);
                            textViews.get(count).startAnimation(out);
                            out.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // The character is swapped in as the fade to 0.3 starts, and
                                    // starting in on the same view replaces out, so the new
                                    // character fades up from 0 over 500 ms.
                                    textViews.get(count).setText(tmp);
                                    textViews.get(count).startAnimation(in);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }
                            });
                        }
                    });
                }
            };
            t.schedule(tt, _when);
        }
    }
}
