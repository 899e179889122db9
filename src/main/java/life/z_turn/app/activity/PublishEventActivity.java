/*
 * Shows a page whose single button sends the user to a customer-service chat rather than to a
 * publishing form. Before the chat opens, onClick gives MQManager the user's name, avatar and
 * phone, plus a source tag for this page. The chat screen starts from both the success and the
 * failure callback, so it appears whether or not that upload succeeds.
 */
package life.z_turn.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.meiqia.core.MQManager;
import com.meiqia.core.callback.OnClientInfoCallback;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import java.util.HashMap;
import java.util.Map;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.helper.UserHelper;

/**
 * The activity is its own click listener. initView() registers it on the publish button, the only
 * view id onClick handles.
 */
public class PublishEventActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_event);

        setupToolbar();
        initView();
    }

    private void initView() {
        findViewById(R.id.btn_publish_event).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_publish_event:
                // With no signed-in user, only the source entry is sent.
                Map<String, String> info = new HashMap<>();
                SimpleUserEntity user = UserHelper.getCurrentUser(this);
                if (user != null) {
                    info.put("name", user.getUsername());
                    info.put("avatar", user.getAvatarUrl());
                    info.put("tel", user.getMobilePhoneNumber());
                }
                info.put("source", "活动发布页");

                MQManager.getInstance(this).setClientInfo(info, new OnClientInfoCallback() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(PublishEventActivity.this,
                                MQConversationActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        Intent intent = new Intent(PublishEventActivity.this,
                                MQConversationActivity.class);
                        startActivity(intent);
                    }
                });
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes the screen; every other item is left to the base class.
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
