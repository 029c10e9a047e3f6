/*
 * Shows the MQTT connection's state history as a list: onCreate fills an ArrayAdapter once from
 * the connection's history, and refresh swaps in a new snapshot of that history.
 */
package cn.lormerel.ares.chat.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.widget.ArrayAdapter;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.core.mqtt.Connection;

/**
 * mqtt 连接状态历史记录
 */
public class MqttStateHistoryFragment extends ListFragment {

    private Connection connection;
    private ArrayAdapter<Spanned> arrayAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arrayAdapter = new ArrayAdapter<Spanned>(getActivity(), R.layout.item_mqtt_state_history);
        ChatController mChatController = cn.lormerel.ares.chat.core.ChatController.getInstance(getActivity());
        // With no MQTT manager, no list adapter is set and connection stays null, so later refresh
        // calls do nothing.
        if (mChatController.getMqttManager() != null) {
            connection = mChatController.getMqttManager().getConnection();
            Spanned[] history = connection.history();
            arrayAdapter.addAll(history);
            setListAdapter(arrayAdapter);
        }

    }

    public void refresh() {
        // Covers refresh being called before onCreate has built the adapter.
        if (arrayAdapter == null) {
            return;
        }
        if (connection != null) {
            arrayAdapter.clear();
            arrayAdapter.addAll(connection.history());
            arrayAdapter.notifyDataSetChanged();
        }

    }
}
