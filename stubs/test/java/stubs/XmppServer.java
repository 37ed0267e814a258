// Stand-in for the project's XMPP server (an Openfire with custom IQs that no served server answers),
// which the yhxmpp module (module.xmpp.XMPPService over Smack 4.2.3) talks to. A loopback server over
// plain sockets with its data from xmpp-data.json (test resources): stream without TLS, SASL PLAIN
// against its users, bind and session, presence, an empty roster, ping, vCard get/set (avatars), the
// custom IQs in the formats the module's providers parse (orgdata depts/users as JSON text newer than
// lastgettime, getdetailuserinfo userinfo attributes get/set, mobileapp apps, xmpp-session whatsyourname
// attributes, updatepwd result checked against and changing the stored password), chat messages routed
// to the addressee's connected sessions and groupchat ones to every other connected user (from
// room/sender, the room name as subject), a conflict stream error to a session whose resource is bound
// again, and an error for any other IQ.
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmppServer {

    private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\")");
    private final JSONObject data;
    private final Map<String, String> vcards = new HashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    public XmppServer() throws IOException, JSONException {
        try (InputStream in = XmppServer.class.getResourceAsStream("/xmpp-data.json")) {
            data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Listens on loopback at the given port. */
    public XmppServer start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Session session = new Session(server.accept());
                    sessions.add(session);
                    Thread thread = new Thread(session, "XmppServer session");
                    thread.setDaemon(true);
                    thread.start();
                }
            } catch (IOException closed) {
                // stopped
            }
        }, "XmppServer");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** Stops listening and closes every stream (</stream:stream>), as a server going down does. */
    public void stop() throws IOException {
        server.close();
        for (Session session : sessions) {
            session.close("</stream:stream>");
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    /** An element with the given object's fields as attributes. */
    static String element(String name, String ns, JSONObject fields) {
        StringBuilder sb = new StringBuilder("<").append(name).append(ns == null ? "" : " xmlns='" + ns + "'");
        for (Iterator<String> it = fields == null ? new JSONObject().keys() : fields.keys(); it.hasNext(); ) {
            String key = it.next();
            sb.append(' ').append(key).append("='").append(esc(fields.optString(key))).append('\'');
        }
        return sb.append("/>").toString();
    }

    /** The entries changed after lasttime. */
    static JSONArray since(JSONArray all, String lasttime) throws JSONException {
        long time = lasttime.matches("\\d+") ? Long.parseLong(lasttime) : 0;
        JSONArray changed = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optLong("lastmodify") > time) {
                changed.put(all.get(i));
            }
        }
        return changed;
    }

    /** A parsed element: attributes, child elements and text. */
    static class Node {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Node> kids = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        Node(String tag) {
            name = tag.split("[\\s/]", 2)[0];
            for (Matcher m = ATTR.matcher(tag); m.find(); ) {
                attrs.put(m.group(1), unescape(m.group(2) != null ? m.group(2) : m.group(3)));
            }
        }

        String attr(String key) {
            return attrs.containsKey(key) ? attrs.get(key) : "";
        }

        Node kid(String kidName) {
            for (Node kid : kids) {
                if (kid.name.equals(kidName)) {
                    return kid;
                }
            }
            return null;
        }

        String xml() {
            StringBuilder sb = new StringBuilder("<").append(name);
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                sb.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
            }
            if (kids.isEmpty() && text.length() == 0) {
                return sb.append("/>").toString();
            }
            sb.append('>').append(esc(text.toString()));
            for (Node kid : kids) {
                sb.append(kid.xml());
            }
            return sb.append("</").append(name).append('>').toString();
        }

        static String unescape(String s) {
            return s.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"").replace("&amp;", "&");
        }
    }

    private class Session implements Runnable {
        final Socket socket;
        final Reader in;
        final Writer out;
        String domain;
        String user;
        volatile String jid;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        public void run() {
            try {
                // Presence stanzas match no branch and are dropped. Nothing is sent to other
                // sessions or back to the sender, unlike a real XMPP server, which delivers
                // presence to the user's contacts.
                for (Node n; (n = read()) != null; ) {
                    if (n.name.equals("stream:stream")) {
                        open(n);
                    } else if (n.name.equals("auth")) {
                        auth(n);
                    } else if (n.name.equals("iq")) {
                        iq(n);
                    } else if (n.name.equals("message") && jid != null) {
                        route(n);
                    }
                }
                send("</stream:stream>");
            } catch (Exception e) {
                // the client went away
            } finally {
                sessions.remove(this);
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // closed already
                }
            }
        }

        /** The next top-level element, the stream header, or null at the end of the stream. */
        Node read() throws IOException {
            Deque<Node> open = new ArrayDeque<>();
            StringBuilder text = new StringBuilder();
            for (int c; (c = in.read()) >= 0; ) {
                if (c != '<') {
                    text.append((char) c);
                    continue;
                }
                if (!open.isEmpty()) {
                    open.peek().text.append(Node.unescape(text.toString()));
                }
                text.setLength(0);
                StringBuilder tag = new StringBuilder();
                for (char quote = 0; (c = in.read()) >= 0 && (quote != 0 || c != '>'); tag.append((char) c)) {
                    if (quote == 0 && (c == '\'' || c == '"')) {
                        quote = (char) c;
                    } else if (c == quote) {
                        quote = 0;
                    }
                }
                String t = tag.toString();
                if (t.startsWith("?") || t.startsWith("!")) {
                    continue;
                }
                if (t.startsWith("/")) {
                    if (open.isEmpty()) {
                        return null;
                    }
                    Node done = open.pop();
                    if (open.isEmpty()) {
                        return done;
                    }
                    continue;
                }
                Node node = new Node(t);
                if (node.name.equals("stream:stream")) {
                    return node;
                }
                if (!open.isEmpty()) {
                    open.peek().kids.add(node);
                }
                if (!t.endsWith("/")) {
                    open.push(node);
                } else if (open.isEmpty()) {
                    return node;
                }
            }
            return null;
        }

        synchronized void send(String xml) throws IOException {
            out.write(xml);
            out.flush();
        }

        /** Sends the last words and half-closes; the session ends when the client closes its side. */
        void close(String last) {
            try {
                send(last);
                socket.shutdownOutput();
            } catch (IOException ignored) {
                // gone already
            }
        }

        void open(Node header) throws IOException {
            domain = header.attr("to");
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
                    + Long.toHexString(System.nanoTime()) + "' from='" + esc(domain) + "' version='1.0' xml:lang='en'><stream:features>"
                    + (user == null ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                    : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>")
                    + "</stream:features>");
        }

        void auth(Node auth) throws IOException {
            String[] plain = new String(Base64.getMimeDecoder().decode(auth.text.toString().trim()), StandardCharsets.UTF_8).split("\0", -1);
            synchronized (XmppServer.this) {
                if (auth.attr("mechanism").equals("PLAIN") && plain.length == 3
                        && plain[2].equals(data.optJSONObject("passwords").optString(plain[1], null))) {
                    user = plain[1];
                }
            }
            send(user != null ? "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>"
                    : "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
        }

        void iq(Node iq) throws IOException, JSONException {
            Node query = null;
            for (Node kid : iq.kids) {
                if (query == null && kid.attrs.containsKey("xmlns")) {
                    query = kid;
                }
            }
            String answer;
            synchronized (XmppServer.this) {
                answer = query == null ? null : answer(iq, query, query.attr("xmlns"), iq.attr("type").equals("get"));
            }
            String head = "<iq type='" + (answer == null ? "error" : "result") + "' id='" + esc(iq.attr("id")) + "'"
                    + (iq.attr("to").isEmpty() ? "" : " from='" + esc(iq.attr("to")) + "'");
            send(answer == null ? head + "><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>"
                    : answer.isEmpty() ? head + "/>" : head + ">" + answer + "</iq>");
        }

        /** The reply's child element ("" for an empty result), or null for an error. */
        String answer(Node iq, Node query, String ns, boolean get) throws JSONException {
            if (jid == null) {
                return ns.equals("urn:ietf:params:xml:ns:xmpp-bind") && user != null ? bind(query) : null;
            }
            switch (ns) {
                case "urn:ietf:params:xml:ns:xmpp-session":
                    return query.name.equals("session") ? "" : element("whatsyourname", ns, data.getJSONObject("server"));
                case "jabber:iq:roster":
                    // A roster set gets an empty result but is neither stored nor pushed. A real
                    // server keeps the item and pushes it to the user's sessions.
                    return get ? "<query xmlns='jabber:iq:roster'/>" : "";
                case "urn:xmpp:ping":
                    return "";
                case "vcard-temp":
                    if (!get) {
                        vcards.put(user, query.xml());
                        return "";
                    }
                    // A get without a to attribute looks up the key "" and answers an empty vCard,
                    // whereas a real server returns the requester's own vCard. A set is stored
                    // under the sender whatever its to says.
                    String vcard = vcards.get(iq.attr("to").split("@")[0]);
                    return vcard != null ? vcard : "<vCard xmlns='vcard-temp'/>";
                case "com.pelronor.iq.orgdata":
                    String what = iq.attr("dowhat").equals("getDept") ? "depts" : "users";
                    return "<" + what + " xmlns='" + ns + "'>" + esc(since(data.getJSONArray(what), iq.attr("lastgettime")).toString()) + "</" + what + ">";
                case "com.pelronor.iq.getdetailuserinfo":
                    JSONObject details = data.getJSONObject("details");
                    String id = get ? (iq.kid("loginId") == null ? "" : iq.kid("loginId").attr("loginid")) : query.attr("userid");
                    if (!get) {
                        if (!details.has(id)) {
                            details.put(id, new JSONObject().put("loginid", id));
                        }
                        for (Map.Entry<String, String> a : query.attrs.entrySet()) {
                            if (!a.getKey().equals("xmlns") && !a.getKey().equals("userid")) {
                                details.getJSONObject(id).put(a.getKey(), a.getValue());
                            }
                        }
                    }
                    return element("userinfo", ns, details.optJSONObject(id));
                case "com.pelronor.iq.mobileapp":
                    StringBuilder apps = new StringBuilder("<apps xmlns='" + ns + "'>");
                    for (int i = 0; i < data.getJSONArray("apps").length(); i++) {
                        apps.append(element("app", null, data.getJSONArray("apps").getJSONObject(i)));
                    }
                    return apps.append("</apps>").toString();
                case "com.pelronor.iq.updatepwd":
                    Node pwd = iq.kid("pwdinfo");
                    JSONObject passwords = data.getJSONObject("passwords");
                    boolean right = pwd != null && pwd.attr("op").equals(passwords.optString(pwd.attr("loginid"), null));
                    if (right) {
                        passwords.put(pwd.attr("loginid"), pwd.attr("np"));
                    }
                    JSONObject result = new JSONObject().put("code", right ? 0 : 1).put("msg", right ? "密码修改成功" : "原密码错误");
                    return "<result xmlns='" + ns + "'>" + esc(result.toString()) + "</result>";
                default:
                    return null;
            }
        }

        String bind(Node query) {
            Node resource = query.kid("resource");
            String full = user + "@" + domain + "/"
                    + (resource != null && resource.text.length() > 0 ? resource.text : Long.toHexString(System.nanoTime()));
            for (Session other : sessions) {
                if (full.equals(other.jid)) {
                    other.jid = null;
                    other.close("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                }
            }
            jid = full;
            return "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + esc(full) + "</jid></bind>";
        }

        void route(Node message) {
            String to = message.attr("to");
            boolean group = message.attr("type").equals("groupchat");
            message.attrs.put("from", group ? to.split("/")[0] + "/" + user : jid);
            if (group && !message.attr("naturalName").isEmpty() && message.kid("subject") == null) {
                Node subject = new Node("subject");
                subject.text.append(message.attr("naturalName"));
                message.kids.add(subject);
            }
            // A chat to a user with no connected session is dropped with no reply, where a real
            // server stores it offline or returns an error. Each delivered copy has its to
            // rewritten to the receiving session's full JID, where a real server keeps the address
            // the sender wrote.
            for (Session other : sessions) {
                String target = other.jid;
                if (target != null && (group ? other != this : target.startsWith(to.split("[@/]")[0] + "@"))) {
                    message.attrs.put("to", target);
                    try {
                        other.send(message.xml());
                    } catch (IOException ignored) {
                        // that session is going away
                    }
                }
            }
        }
    }
}
