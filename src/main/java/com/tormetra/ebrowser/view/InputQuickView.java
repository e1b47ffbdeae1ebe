/*
 * Shows five tags from input_quick_view; a tap on any tag passes that tag's current text to the
 * registered QuickClickListener. All three constructors share initViews, so the view works whether
 * it is created in code or inflated from XML.
 */
package com.tormetra.ebrowser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormetra.ebrowser.R;

public class InputQuickView extends RelativeLayout {

    private TextView firstTag, secondTag, thirdTag, fourthTag, fifthTag;
    private Context context;
    private String placeholder = "";
    private QuickClickListener clickListener;

    public InputQuickView(Context context) {
        super(context);
        initViews(context);
    }

    public InputQuickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public InputQuickView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }


    private void initViews(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.input_quick_view, this);
        firstTag = (TextView) findViewById(R.id.first_tag);
        secondTag = (TextView) findViewById(R.id.second_tag);
        thirdTag = (TextView) findViewById(R.id.third_tag);
        fourthTag = (TextView) findViewById(R.id.fourth_tag);
        fifthTag = (TextView) findViewById(R.id.fifth_tag);
        // The text is read at tap time, so a tag whose text changes later reports the new text.
        // Taps made before a listener is set are ignored.
        firstTag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onQuickClick(firstTag.getText().toString());
                }
            }
        });
        secondTag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onQuickClick(secondTag.getText().toString());
                }
            }
        });
        thirdTag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onQuickClick(thirdTag.getText().toString());
                }
            }
        });
        fourthTag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onQuickClick(fourthTag.getText().toString());
                }
            }
        });
        fifthTag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onQuickClick(fifthTag.getText().toString());
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null makes the tags ignore taps again.
     */
    public void setOnButtonClickListener(QuickClickListener quickClickListener) {
        this.clickListener = quickClickListener;
    }


    /**
     * GONE rather than INVISIBLE, so the view no longer takes layout space.
     */
    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Receives the text of the tapped tag.
     */
    public interface QuickClickListener {
        void onQuickClick(String tag);
    }
}
