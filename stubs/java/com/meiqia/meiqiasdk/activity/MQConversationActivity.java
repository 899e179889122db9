/*
 * Stand-in for the Meiqia customer-service SDK's chat screen: a plain screen, built in code, that
 * shows the client info last given to MQManager.setClientInfo (one "key：value" line each).
 */
package com.meiqia.meiqiasdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meiqia.core.MQManager;

import java.util.Map;

/**
 * Unlike the Meiqia SDK's conversation screen, which opens a live chat with an agent, this stub
 * connects to nothing and sends or receives no messages.
 */
public class MQConversationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("在线客服");

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("在线客服");
        title.setTextSize(20);
        layout.addView(title);

        for (Map.Entry<String, String> entry : MQManager.getInstance(this).getClientInfo().entrySet()) {
            TextView line = new TextView(this);
            line.setText(entry.getKey() + "：" + (entry.getValue() == null ? "" : entry.getValue()));
            layout.addView(line);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scrollView);
    }
}
