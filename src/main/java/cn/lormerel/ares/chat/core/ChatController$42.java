package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.model.DeviceInfo;

import com.google.gson.reflect.TypeToken;

/**
 * Gson TypeToken that captures the DeviceInfo type so it can be handed to Gson at run time.
 */
class ChatController$42 extends TypeToken<DeviceInfo> {
    final ChatController chatController;

    ChatController$42(ChatController chatController) {
        this.chatController = chatController;
    }
}
