/*
 * Builds one raw MQTT chat envelope as JSON and passes it to IMJsonParser.parseMessage. The
 * resulting ChatMessage is then checked field by field: the envelope's id and timestamp, the
 * direction and types derived from the codes, the sender, and three fields copied from the nested
 * card payload.
 */
package cn.lormerel.ares.chat.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A business card received over MQTT: envelope, sender and the card's fields. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IMJsonParserTest {

    @Test
    public void readsACardMessage() throws Exception {
        // t 0 = chat message; inside b: t 8 = card, tt 0 = single chat; p holds the card.
        String json = "{\"t\":0,\"mid\":\"m7\",\"ts\":1700000000000,\"b\":{\"t\":8,\"f\":\"bob@example.com\","
                + "\"to\":\"me@example.com\",\"tt\":0,\"p\":{\"n\":\"Ann\",\"d\":\"Sales\",\"p\":\"Lead\","
                + "\"url\":\"http://127.0.0.1/a.png\",\"m\":\"ann@example.com\",\"t\":\"555-0100\"}}}";
        // parseMessage is called statically on an already parsed JSONObject, so a malformed string
        // would fail in the JSONObject constructor before the parser runs.
        ChatMessage message = IMJsonParser.parseMessage(new JSONObject(json));

        assertEquals("m7", message.getMsgId());
        assertEquals(1700000000000L, message.getTime());
        // The JSON carries no direction field, yet a message read this way is expected to come out
        // as RECEIVE.
        assertEquals(ChatDirectEnum.RECEIVE, message.getDirect());
        assertEquals(ChatMessageTypeEnum.CARD, message.getMessageType());
        assertEquals(ChatTypeEnum.CHAT_SINGLE, message.getChatType());
        assertEquals("bob@example.com", message.getSender());
        assertEquals("ann@example.com", message.getChatCardMsg().getEmail());
        assertEquals("Sales", message.getChatCardMsg().getDepartment());
        assertEquals("555-0100", message.getChatCardMsg().getPhone());
    }
}
