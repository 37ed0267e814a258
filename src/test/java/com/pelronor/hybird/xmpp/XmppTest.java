/*
 * Drives the yhxmpp module through AppDriver's page bridge against a fresh XmppServer on port 5222
 * for each test. call() invokes a bridge method and returns the callback id the driver gives it.
 * listen() registers a page event the same way, and data() waits for that id and takes its "data"
 * object. client() opens a separate Smack connection, so another user can send to or receive from
 * the module. tearDown logs out while app and server are still up, then finishes the activity,
 * lets pending work settle and stops the server.
 */
package com.pelronor.hybird.xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelronor.hybird.AppDriver;
import com.pelronor.hybird.module.xmpp.entity.CommonIQ;
import com.pelronor.hybird.module.xmpp.entity.DepartIQPrivider;
import com.pelronor.hybird.module.xmpp.entity.ServerInfoIQPrivider;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.XmppServer;

/** yhxmpp through the page bridge against the XMPP stand-in on 127.0.0.1:5222 (the shipped config.json). */
@RunWith(RobolectricTestRunner.class)
public class XmppTest {
    private XmppServer server;
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // The port is fixed because the app reads the server address from its config. start binds
        // with reuse-address, so each test can bind it again after the last one closed.
        server = new XmppServer().start(5222);
        driver = new AppDriver().launch();
    }

    @After
    public void tearDown() throws Exception {
        driver.call("yhxmpp", "logout", "");
        driver.main().finish();
        driver.settle();
        server.stop();
    }

    private String call(String method, String json) throws Exception {
        driver.call("yhxmpp", method, json);
        // The id is read right after the call, before any other bridge call can replace it.
        return driver.lastCallbackId();
    }

    private String listen(String event) throws Exception {
        driver.call("md", "addEventListener", "{\"name\":\"" + event + "\"}");
        return driver.lastCallbackId();
    }

    private JSONObject data(String id) throws Exception {
        return driver.poll(id).getJSONObject("data");
    }

    private JSONObject login(String user, String password) throws Exception {
        return data(call("login", "{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}"));
    }

    private static XMPPTCPConnection client(String user, String password, String resource) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHostAddress(InetAddress.getLoopbackAddress()).setPort(5222).setXmppDomain("127.0.0.1")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(user, password).setResource(resource).build());
        c.connect().login();
        return c;
    }

    @Test
    public void loginAnswersCodeThenServerInfoAndLogoutGoesOffline() throws Exception {
        String info = listen("yhxmpp_onOAServInfo");
        String empty = call("login", "");
        // A wrong password answers code 2, and the right one answers code 0 with the userid.
        assertEquals(2, login("zhangsan", "000000").getInt("code"));
        JSONObject ok = login("zhangsan", "123456");
        assertEquals(0, ok.getInt("code"));
        assertEquals("zhangsan", ok.getString("userid"));
        JSONObject server = data(info);
        assertEquals("oa.zq12320jkfw.local", server.getString("ip"));
        assertEquals("rtx-5f2c81", server.getString("loginkey"));
        // The provider is also fed a reply directly: its serverName attribute must come out as
        // "ip" in the JSON data.
        XmlPullParser reply = PacketParserUtils.getParserFor("<whatsyourname serverName='oa' rtxloginkey='k'></whatsyourname>");
        assertEquals("oa", new JSONObject(((CommonIQ) new ServerInfoIQPrivider().parse(reply)).getData()).getString("ip"));
        assertNull(driver.callback(empty));
        String offline = listen("yhxmpp_offline");
        call("logout", "");
        // Only the arrival of the offline event is checked; if it never comes, poll fails the
        // test.
        data(offline);
    }

    @Test
    public void orgDataSinceLasttimeAndUserInfo() throws Exception {
        login("lisi", "654321");
        // With lasttime 0, every department whose lastmodify is above 0 is returned, which is
        // three in the data file.
        assertEquals(3, data(call("getDeptsData", "{\"lasttime\":\"0\"}")).getJSONArray("data").length());
        // getParserFor leaves the parser on <iq>, and next() moves it onto the empty depts
        // element. Its data must be "" rather than the text of the following sibling.
        XmlPullParser empty = PacketParserUtils.getParserFor("<iq><depts xmlns='com.pelronor.iq.orgdata'/><x>next</x></iq>");
        empty.next();
        assertEquals("", ((CommonIQ) new DepartIQPrivider().parse(empty)).getData());
        // Only entries whose lastmodify is greater than 1550000000000 are sent, and wangwu is the
        // one such user.
        JSONObject users = data(call("getUsersData", "{\"lasttime\":\"1550000000000\"}"));
        assertEquals(1, users.getJSONArray("data").length());
        assertEquals("wangwu", users.getJSONArray("data").getJSONObject(0).getString("loginid"));
        String noUser = call("getUserInfo", "{\"userid\":\"\"}");
        // setUserInfo answers with the updated record. The next get must show the new mobile and
        // keep the stored name.
        assertEquals("13900000009", data(call("setUserInfo", "{\"userid\":\"lisi\",\"mobile\":\"13900000009\"}"))
                .getJSONObject("data").getString("mobile"));
        JSONObject info = data(call("getUserInfo", "{\"userid\":\"lisi\"}")).getJSONObject("data");
        assertEquals("13900000009", info.getString("mobile"));
        assertEquals("李四", info.getString("name"));
        assertNull(driver.callback(noUser));
    }

    @Test
    public void appList() throws Exception {
        login("zhangsan", "123456");
        JSONObject apps = data(call("getAppList", ""));
        assertEquals(0, apps.getInt("code"));
        assertEquals(2, apps.getJSONArray("data").length());
        assertEquals("办公", apps.getJSONArray("data").getJSONObject(0).getString("appname"));
        assertEquals("http://oa.zq12320jkfw.local/notice.html", apps.getJSONArray("data").getJSONObject(1).getString("url"));
    }

    @Test
    public void chatAndGroupchatBothWays() throws Exception {
        String onMessage = listen("yhxmpp_onMessage");
        login("zhangsan", "123456");
        XMPPTCPConnection lisi = client("lisi", "654321", "pc");
        BlockingQueue<Stanza> got = new LinkedBlockingQueue<>();
        // lisi's incoming messages collect in this queue. poll gives null after 5 seconds, so a
        // message that never arrives fails as a NullPointerException on the next line.
        lisi.addAsyncStanzaListener(got::add, StanzaTypeFilter.MESSAGE);

        assertEquals(0, data(call("sendMessage", "{\"type\":\"chat\",\"toJID\":\"lisi\",\"messageBody\":\"你好\",\"sendNickName\":\"张三\"}")).getInt("code"));
        Message chat = (Message) got.poll(5, TimeUnit.SECONDS);
        assertEquals("你好", chat.getBody());
        assertEquals("张三", ((Nick) chat.getExtension(Nick.NAMESPACE)).getName());
        // The body and nick contain < and &, so both must reach lisi unchanged after being written
        // into and read back from XML.
        call("sendMessage", "{\"type\":\"chat\",\"toJID\":\"lisi\",\"messageBody\":\"a<b & c\",\"sendNickName\":\"R&D\"}");
        chat = (Message) got.poll(5, TimeUnit.SECONDS);
        assertEquals("a<b & c", chat.getBody());
        assertEquals("R&D", ((Nick) chat.getExtension(Nick.NAMESPACE)).getName());
        assertEquals(0, data(call("sendMessage", "{\"type\":\"groupchat\",\"groupId\":\"g1\",\"roomName\":\"项目组 \\\"A\\\"\",\"messageBody\":\"开会\",\"sendNickName\":\"张三\"}")).getInt("code"));
        Message group = (Message) got.poll(5, TimeUnit.SECONDS);
        assertEquals("g1@broadcast.127.0.0.1/zhangsan", group.getFrom().toString());
        assertEquals("项目组 \"A\"", group.getSubject());

        // lisi answers zhangsan's bare JID. The page event must carry bare login names, a Base64
        // body (the MIME decoder allows line breaks) and a time shaped yyyy-MM-dd HH:mm:ss.
        Message reply = new Message(JidCreate.from("zhangsan@127.0.0.1"), "收到");
        reply.setType(Message.Type.chat);
        reply.addExtension(new Nick("李四"));
        lisi.sendStanza(reply);
        JSONObject in = data(onMessage);
        assertEquals("lisi", in.getString("fromJID"));
        assertEquals("zhangsan", in.getString("toJID"));
        assertEquals("收到", new String(Base64.getMimeDecoder().decode(in.getString("body")), "UTF-8"));
        assertEquals("李四", in.getString("sendNickName"));
        assertEquals("chat", in.getString("type"));
        assertTrue(in.getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        Message toRoom = new Message(JidCreate.from("g1@broadcast.127.0.0.1"), "好的");
        toRoom.setType(Message.Type.groupchat);
        toRoom.setStanzaId("g1");
        lisi.sendStanza(toRoom);
        in = data(onMessage);
        assertEquals("groupchat", in.getString("type"));
        assertEquals("lisi", in.getString("memberLoginId"));
        assertEquals("g1", in.getString("groupId"));
        lisi.disconnect();
    }

    @Test
    public void avatarSetThenFetchedToFileThenFromFile() throws Exception {
        login("zhangsan", "123456");
        // The image file holds the JPEG start and end markers around four bytes. The save path is
        // in a new folder named from nanoTime, so it cannot exist before the first fetch.
        File image = File.createTempFile("avatar", ".jpg");
        File saved = new File(image.getParentFile(), "avatar-" + System.nanoTime() + "/zhangsan.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        Files.write(image.toPath(), bytes);
        assertEquals(0, data(call("setUserHeader", "{\"userid\":\"zhangsan\",\"path\":\"" + image + "\"}")).getInt("code"));
        String get = "{\"userid\":\"zhangsan\",\"savepath\":\"" + saved + "\"}";
        // The first fetch writes the avatar to savepath and answers "获取头像成功". The second finds the
        // saved file, answers "获取数据成功" and gives its path as realpath.
        JSONObject first = data(call("getUserHeader", get));
        assertEquals("获取头像成功", first.getString("msg"));
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        JSONObject second = data(call("getUserHeader", get));
        assertEquals("获取数据成功", second.getString("msg"));
        assertEquals(saved.toString(), second.getString("realpath"));
    }

    @Test
    public void modifyPwd() throws Exception {
        login("zhangsan", "123456");
        // A missing newpwd is refused at once through callback, with code -1 and the error text.
        // Nothing is sent to the server.
        JSONObject missing = driver.callback(call("modifyPwd", "{\"loginid\":\"zhangsan\",\"oldpwd\":\"123456\"}"));
        assertEquals(-1, missing.getJSONObject("data").getInt("code"));
        assertEquals("params can not null", missing.getString("error"));
        String wrong = call("modifyPwd", "{\"loginid\":\"zhangsan\",\"oldpwd\":\"000000\",\"newpwd\":\"abcdef\"}");
        // A wrong old password is answered with code 1 by the server's updatepwd reply.
        assertEquals(1, data(wrong).getInt("code"));
        // The new password is a"b<c, sent in JSON as a\"b<c. After the change, the old password
        // must fail with code 2 and the new one must log in.
        assertEquals(0, data(call("modifyPwd", "{\"loginid\":\"zhangsan\",\"oldpwd\":\"123456\",\"newpwd\":\"a\\\"b<c\"}")).getInt("code"));
        assertEquals(2, login("zhangsan", "123456").getInt("code"));
        assertEquals(0, login("zhangsan", "a\\\"b<c").getInt("code"));
    }

    /**
     * Counts sent pings by scanning Robolectric's captured log for lines tagged SMACK that contain
     * SENT and the ping namespace. This relies on Smack's debug output going to the log.
     */
    private int pings() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            n += "SMACK".equals(item.tag) && item.msg.contains("SENT") && item.msg.contains("urn:xmpp:ping") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void connectivityPingsConflictAndServerCloseGoOffline() throws Exception {
        String conflict = listen("yhxmpp_login_conflict");
        login("zhangsan", "123456");
        int before = pings();
        // No ping may be sent while connectivity is off; turning it back on must send at least
        // one.
        driver.connectivity(false);
        assertEquals(before, pings());
        driver.connectivity(true);
        assertTrue(pings() > before);

        XMPPTCPConnection elsewhere = client("zhangsan", "123456", "AndroidClient");
        data(conflict);
        assertEquals(0, login("zhangsan", "123456").getInt("code"));
        String offline = listen("yhxmpp_offline");
        // Stopping the server closes every stream and must raise the offline event. After that,
        // sendMessage answers code 1 and getUserHeader answers -1.
        server.stop();
        data(offline);
        assertEquals(1, data(call("sendMessage", "{\"type\":\"chat\",\"toJID\":\"lisi\",\"messageBody\":\"x\"}")).getInt("code"));
        assertEquals(-1, data(call("getUserHeader", "{\"userid\":\"lisi\",\"savepath\":\"fs://h/lisi.jpg\"}")).getInt("code"));
        elsewhere.disconnect();
    }
}
