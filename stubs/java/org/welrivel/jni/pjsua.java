/*
 * Runs a JAIN-SIP stack in the engine's place. init builds one Engine, bound to the local address
 * that reaches the outbound proxy, and each static entry point finds it under the class lock,
 * returning -1 when there is none or the account or call id is unknown. Accounts are kept under
 * the id the caller gives; calls are kept by SIP Call-ID and numbered from 0 per engine. Each
 * client transaction carries its Account or Call as application data, which is how responses and
 * timeouts find their way back to the Callback. The stack's callbacks check engine == this, so
 * events for a destroyed engine are dropped.
 */
package org.welrivel.jni;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Stand-in for the native SIP engine, which can't be had here. It does real SIP through
 * JAIN-SIP: REGISTER with digest authentication, renewed before the expiry that the registrar
 * granted lapses, and un-REGISTER; INVITE, ACK, BYE and CANCEL with
 * provisional responses; an incoming INVITE answered with the codes given; INFO sent and received
 * (application/dtmf-relay for DTMF); UPDATE and NOTIFY received. There is no media, a device:
 * SDP is offered and no RTP flows, so nothing is recorded or played, there are no cameras and
 * video windows only keep the surfaces handed in.
 * Requests go through the outbound proxy host:port named by the system property
 * sip.outbound.proxy or the environment variable SIP_OUTBOUND_PROXY.
 * get_tk_val() is the engine's trial check: it holds whatever licence key is set.
 * Every call is made under this class's lock; callbacks come from the SIP stack's thread.
 */
public class pjsua {
    public static final int PJSIP_INV_STATE_CALLING = 1;
    public static final int PJSIP_INV_STATE_INCOMING = 2;
    public static final int PJSIP_INV_STATE_EARLY = 3;
    public static final int PJSIP_INV_STATE_CONNECTING = 4;
    public static final int PJSIP_INV_STATE_CONFIRMED = 5;
    public static final int PJSIP_INV_STATE_DISCONNECTED = 6;

    private static final SecureRandom random = new SecureRandom();
    private static int stackCount;
    private static Engine engine;
    private static String userAgent = "pjsua";
    private static HookSipMessagesCallback hookCallback;
    private static CustomNotifyHandlerCallback notifyCallback;
    private static final Map<Integer, Object> videoWindows = new HashMap<>();
    private static long mediaProtectionCallback, mediaProtectionParam;
    private static long mediaRecordProcessing, mediaPlaybackProcessing;

    /** Starts the engine on transport "udp" or "tcp"; port 0 takes a free one. */
    public static synchronized void init(Callback callback, String transport, int port) throws Exception {
        destroy();
        engine = new Engine(callback, transport, port);
    }

    /** The User-Agent of the requests that follow. */
    public static synchronized void set_user_agent(String agent) {
        userAgent = agent;
    }

    public static synchronized void destroy() {
        if (engine != null) {
            engine.renewals.cancel();
            try {
                engine.stack.stop();
            } catch (NullPointerException e) {
                // JAIN-SIP's UDP reader can't stop before its thread has run: stop again once it has
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
                engine.stack.stop();
            }
            engine = null;
        }
    }

    public static synchronized void set_hook_callback(HookSipMessagesCallback callback) {
        hookCallback = callback;
    }

    public static synchronized void set_notify_callback(CustomNotifyHandlerCallback callback) {
        notifyCallback = callback;
    }

    /** Adds the account, or replaces the one with this id; proxy, when not null, is the first hop of its requests. */
    public static synchronized int acc_add(int accId, String idUri, String regUri, String user, String password, String proxy) {
        if (engine == null) return -1;
        engine.accounts.put(accId, new Account(accId, idUri, regUri, user, password, proxy, engine.provider.getNewCallId().getCallId()));
        return accId;
    }

    /** Removes the account, un-registering it first when it is registered. */
    public static synchronized int acc_del(int accId) {
        Account account = engine == null ? null : engine.accounts.remove(accId);
        if (account == null) return -1;
        return account.registered ? engine.register(account, false) : 0;
    }

    public static synchronized int acc_set_registration(int accId, boolean renew) {
        Account account = engine == null ? null : engine.accounts.get(accId);
        return account == null ? -1 : engine.register(account, renew);
    }

    /** @return the call id, or -1 when the call can't start */
    public static synchronized int call_make_call(int accId, String uri) {
        Account account = engine == null ? null : engine.accounts.get(accId);
        return account == null ? -1 : engine.makeCall(account, uri);
    }

    public static synchronized int call_answer(int callId, int code) {
        Call call = engine == null ? null : engine.call(callId);
        return call == null || !call.incoming ? -1 : engine.answer(call, code);
    }

    /** BYE for an answered call, CANCEL for an outgoing one that is not, else the code (603 for 0). */
    public static synchronized int call_hangup(int callId, int code) {
        Call call = engine == null ? null : engine.call(callId);
        return call == null ? -1 : engine.hangup(call, code);
    }

    public static synchronized int call_dial_dtmf(int callId, String digits) {
        Call call = engine == null ? null : engine.call(callId);
        return call == null || call.state != PJSIP_INV_STATE_CONFIRMED ? -1 : engine.dtmf(call, digits);
    }

    public static synchronized int call_stop_recording(int callId) {
        return engine == null || engine.call(callId) == null ? -1 : 0;
    }

    public static synchronized int call_stop_playback(int callId) {
        return engine == null || engine.call(callId) == null ? -1 : 0;
    }

    public static synchronized int vid_dev_count() {
        return 0;
    }

    public static synchronized void vid_win_set_surface(int windowId, boolean show, Object surface) {
        if (show && surface != null) {
            videoWindows.put(windowId, surface);
        } else {
            videoWindows.remove(windowId);
        }
    }

    public static boolean get_tk_val() {
        return true;
    }

    public static synchronized void set_media_protection_callback(long callback, long param) {
        mediaProtectionCallback = callback;
        mediaProtectionParam = param;
    }

    public static synchronized void set_media_record_processing(long processing) {
        mediaRecordProcessing = processing;
    }

    public static synchronized void set_media_playback_processing(long processing) {
        mediaPlaybackProcessing = processing;
    }

    private static class Account {
        final int id;
        final String idUri, regUri, user, password, proxy, callId;
        long cseq;
        boolean registered;
        TimerTask renewal;

        Account(int id, String idUri, String regUri, String user, String password, String proxy, String callId) {
            this.id = id;
            this.idUri = idUri;
            this.regUri = regUri;
            this.user = user;
            this.password = password;
            this.proxy = proxy;
            this.callId = callId;
        }
    }

    private static class Call {
        final int id;
        final Account account;
        final boolean incoming;
        final String toTag = tag();
        int state;
        Dialog dialog;
        ClientTransaction invite;
        ServerTransaction inviteServer;

        Call(int id, Account account, boolean incoming, int state) {
            this.id = id;
            this.account = account;
            this.incoming = incoming;
            this.state = state;
        }
    }

    private static String tag() {
        return Long.toHexString(random.nextLong());
    }

    private static class Engine implements SipListener {
        final Callback callback;
        final String host, transport;
        final int port;
        final SipStack stack;
        final SipProvider provider;
        final HeaderFactory headers;
        final AddressFactory addresses;
        final MessageFactory messages;
        final Map<Integer, Account> accounts = new HashMap<>();
        final Map<String, Call> calls = new HashMap<>();
        final Timer renewals = new Timer("registration renewals", true);
        int nextCallId;

        Engine(Callback callback, String transport, int port) throws Exception {
            this.callback = callback;
            this.transport = transport;
            String proxy = System.getProperty("sip.outbound.proxy", System.getenv("SIP_OUTBOUND_PROXY"));
            InetAddress local = InetAddress.getLocalHost();
            if (proxy != null) {
                // the local address is the one that reaches the proxy
                try (DatagramSocket probe = new DatagramSocket()) {
                    int colon = proxy.lastIndexOf(':');
                    probe.connect(new InetSocketAddress(proxy.substring(0, colon), Integer.parseInt(proxy.substring(colon + 1))));
                    local = probe.getLocalAddress();
                }
            }
            if (port == 0) {
                try (DatagramSocket free = new DatagramSocket(0, local)) {
                    port = free.getLocalPort();
                }
            }
            this.host = local.getHostAddress();
            this.port = port;
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "engine-" + (++stackCount));
            properties.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
            // one thread reads the messages, so they are handled in the order they come
            properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
            if (proxy != null) properties.setProperty("javax.sip.OUTBOUND_PROXY", proxy + "/" + transport);
            SipFactory factory = SipFactory.getInstance();
            factory.setPathName("gov.nist");
            stack = factory.createSipStack(properties);
            headers = factory.createHeaderFactory();
            addresses = factory.createAddressFactory();
            messages = factory.createMessageFactory();
            provider = stack.createSipProvider(stack.createListeningPoint(host, port, transport));
            provider.addSipListener(this);
            stack.start();
        }

        Call call(int id) {
            for (Call call : calls.values()) {
                if (call.id == id) return call;
            }
            return null;
        }

        Request request(Account account, String uri, String method, String callId, long cseq, Address from, Address to) throws Exception {
            Request request = messages.createRequest(addresses.createURI(uri), method,
                    headers.createCallIdHeader(callId), headers.createCSeqHeader(cseq, method),
                    headers.createFromHeader(from, tag()), headers.createToHeader(to, null),
                    Collections.singletonList(headers.createViaHeader(host, port, transport, null)),
                    headers.createMaxForwardsHeader(70));
            request.addHeader(contact(from));
            request.addHeader(headers.createUserAgentHeader(Collections.singletonList(userAgent)));
            if (account.proxy != null) request.addHeader(headers.createRouteHeader(addresses.createAddress("<" + account.proxy + ";lr>")));
            return request;
        }

        ContactHeader contact(Address of) throws Exception {
            String user = ((SipURI) of.getURI()).getUser();
            return headers.createContactHeader(addresses.createAddress("<sip:" + user + "@" + host + ":" + port + ";transport=" + transport + ">"));
        }

        ClientTransaction send(Request request, Object data) throws Exception {
            ClientTransaction transaction = provider.getNewClientTransaction(request);
            transaction.setApplicationData(data);
            transaction.sendRequest();
            return transaction;
        }

        int register(Account account, boolean renew) {
            try {
                Address id = addresses.createAddress(account.idUri);
                Request request = request(account, account.regUri, Request.REGISTER, account.callId, ++account.cseq, id, id);
                request.addHeader(headers.createExpiresHeader(renew ? 3600 : 0));
                send(request, account);
                return 0;
            } catch (Exception e) {
                return -1;
            }
        }

        int makeCall(Account account, String uri) {
            try {
                Request request = request(account, uri, Request.INVITE, provider.getNewCallId().getCallId(), 1,
                        addresses.createAddress(account.idUri), addresses.createAddress(uri));
                request.setContent(sdp(), headers.createContentTypeHeader("application", "sdp"));
                Call call = new Call(nextCallId++, account, false, PJSIP_INV_STATE_CALLING);
                calls.put(callId(request), call);
                call.invite = send(request, call);
                call.dialog = call.invite.getDialog();
                return call.id;
            } catch (Exception e) {
                return -1;
            }
        }

        int answer(Call call, int code) {
            if (call.state >= PJSIP_INV_STATE_CONNECTING) return -1;
            try {
                Response response = messages.createResponse(code, call.inviteServer.getRequest());
                ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(call.toTag);
                response.addHeader(contact(addresses.createAddress(call.account.idUri)));
                if (code / 100 == 2) response.setContent(sdp(), headers.createContentTypeHeader("application", "sdp"));
                call.inviteServer.sendResponse(response);
                setState(call, code < 200 ? PJSIP_INV_STATE_EARLY : code < 300 ? PJSIP_INV_STATE_CONNECTING
                        : PJSIP_INV_STATE_DISCONNECTED, code, response.getReasonPhrase());
                return 0;
            } catch (Exception e) {
                return -1;
            }
        }

        int hangup(Call call, int code) {
            if (call.incoming && call.state < PJSIP_INV_STATE_CONNECTING) {
                return answer(call, code == 0 ? Response.DECLINE : code);
            }
            try {
                if (!call.incoming && call.state < PJSIP_INV_STATE_CONFIRMED) {
                    // the final response to the INVITE (487) ends the call
                    provider.getNewClientTransaction(call.invite.createCancel()).sendRequest();
                } else {
                    call.dialog.sendRequest(provider.getNewClientTransaction(call.dialog.createRequest(Request.BYE)));
                    setState(call, PJSIP_INV_STATE_DISCONNECTED, Response.OK, "Normal call clearing");
                }
                return 0;
            } catch (Exception e) {
                setState(call, PJSIP_INV_STATE_DISCONNECTED, Response.REQUEST_TERMINATED, e.getMessage());
                return -1;
            }
        }

        int dtmf(Call call, String digits) {
            try {
                // Each digit goes as its own INFO with a fixed 160 ms duration, sent without
                // waiting for the previous response; pjsua's call_dial_dtmf instead sends RFC 2833
                // telephone-events in the RTP stream.
                for (char digit : digits.toCharArray()) {
                    Request info = call.dialog.createRequest(Request.INFO);
                    info.setContent("Signal=" + digit + "\r\nDuration=160\r\n", headers.createContentTypeHeader("application", "dtmf-relay"));
                    call.dialog.sendRequest(provider.getNewClientTransaction(info));
                }
                return 0;
            } catch (Exception e) {
                return -1;
            }
        }

        /**
         * The offer is always this single audio line at port 4000 with PCMU, PCMA and
         * telephone-event, whatever the codec settings, and a received offer is never read; pjsip
         * builds its SDP from its media setup and negotiates it against the remote offer.
         */
        String sdp() {
            return "v=0\r\no=- 1 1 IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n"
                    + "m=audio 4000 RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n"
                    + "a=rtpmap:101 telephone-event/8000\r\na=sendrecv\r\n";
        }

        void setState(Call call, int state, int code, String reason) {
            call.state = state;
            if (state == PJSIP_INV_STATE_DISCONNECTED) calls.values().remove(call);
            callback.on_call_state(call.id, state, code, reason);
        }

        static String callId(Request request) {
            return ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        }

        /** The account that the request is for: by the user of its URI, else the first one. */
        Account account(Request request) {
            for (Account account : accounts.values()) {
                if (request.getRequestURI().toString().startsWith("sip:" + account.user + "@")) return account;
            }
            return accounts.isEmpty() ? null : accounts.values().iterator().next();
        }

        AuthorizationHeader authorization(Response challenge, Request request, Account account) throws Exception {
            boolean proxy = challenge.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
            WWWAuthenticateHeader header = (WWWAuthenticateHeader) challenge.getHeader(
                    proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
            AuthorizationHeader authorization = proxy ? headers.createProxyAuthorizationHeader("Digest")
                    : headers.createAuthorizationHeader("Digest");
            String ha1 = md5(account.user + ":" + header.getRealm() + ":" + account.password);
            String ha2 = md5(request.getMethod() + ":" + request.getRequestURI());
            authorization.setUsername(account.user);
            authorization.setRealm(header.getRealm());
            authorization.setNonce(header.getNonce());
            authorization.setURI(request.getRequestURI());
            authorization.setAlgorithm("MD5");
            if (header.getOpaque() != null) authorization.setOpaque(header.getOpaque());
            if (header.getQop() != null && header.getQop().contains("auth")) {
                String cnonce = tag();
                authorization.setQop("auth");
                authorization.setCNonce(cnonce);
                authorization.setNonceCount(1);
                authorization.setResponse(md5(ha1 + ":" + header.getNonce() + ":00000001:" + cnonce + ":auth:" + ha2));
            } else {
                authorization.setResponse(md5(ha1 + ":" + header.getNonce() + ":" + ha2));
            }
            return authorization;
        }

        static String md5(String text) throws Exception {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }

        @Override
        public void processResponse(ResponseEvent event) {
            synchronized (pjsua.class) {
                ClientTransaction transaction = event.getClientTransaction();
                if (transaction == null || engine != this) return;
                Response response = event.getResponse();
                int code = response.getStatusCode();
                Object data = transaction.getApplicationData();
                try {
                    if (data instanceof Account) {
                        registered((Account) data, transaction.getRequest(), response);
                    } else if (data instanceof Call && ((Call) data).state != PJSIP_INV_STATE_DISCONNECTED) {
                        Call call = (Call) data;
                        if (code < 200) {
                            setState(call, code > 100 ? PJSIP_INV_STATE_EARLY : call.state, code, response.getReasonPhrase());
                        } else if (code < 300) {
                            call.dialog = event.getDialog();
                            long cseq = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
                            call.dialog.sendAck(call.dialog.createAck(cseq));
                            setState(call, PJSIP_INV_STATE_CONFIRMED, code, response.getReasonPhrase());
                        } else {
                            // A 401 or 407 to an INVITE ends the call here like any other final
                            // failure; pjsip resends the INVITE with credentials.
                            setState(call, PJSIP_INV_STATE_DISCONNECTED, code, response.getReasonPhrase());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        void registered(Account account, Request request, Response response) throws Exception {
            int code = response.getStatusCode();
            if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
                    && request.getHeader(AuthorizationHeader.NAME) == null
                    && request.getHeader(ProxyAuthorizationHeader.NAME) == null) {
                Request retry = (Request) request.clone();
                ((ViaHeader) retry.getHeader(ViaHeader.NAME)).setBranch("z9hG4bK" + tag());
                retry.setHeader(headers.createCSeqHeader(++account.cseq, Request.REGISTER));
                retry.setHeader(authorization(response, retry, account));
                send(retry, account);
                return;
            }
            if (code < 200) return;
            // A failed REGISTER schedules nothing, so the account stays unregistered until
            // registration is asked for again; pjsua retries after the account's registration
            // retry interval.
            int expires = code / 100 == 2 ? granted(request, response) : 0;
            account.registered = expires > 0;
            if (account.registered) renew(account, expires);
            callback.on_reg_state(account.id, code, response.getReasonPhrase(), expires);
        }

        /** The expiry that a 2xx to REGISTER grants: its own contact's, else the response's, else the one asked for. */
        int granted(Request request, Response response) {
            int expires = ((ExpiresHeader) request.getHeader(ExpiresHeader.NAME)).getExpires();
            if (response.getExpires() != null) expires = response.getExpires().getExpires();
            for (ListIterator<?> contacts = response.getHeaders(ContactHeader.NAME); contacts.hasNext(); ) {
                ContactHeader contact = (ContactHeader) contacts.next();
                SipURI uri = (SipURI) contact.getAddress().getURI();
                if (host.equals(uri.getHost()) && port == uri.getPort() && contact.getExpires() >= 0) expires = contact.getExpires();
            }
            return expires;
        }

        /** Registers the account again 5 s before the registration lapses, or halfway through a shorter one. */
        void renew(final Account account, int expires) {
            if (account.renewal != null) account.renewal.cancel();
            account.renewal = new TimerTask() {
                @Override
                public void run() {
                    synchronized (pjsua.class) {
                        if (engine == Engine.this && accounts.get(account.id) == account && account.registered) {
                            register(account, true);
                        }
                    }
                }
            };
            renewals.schedule(account.renewal, expires * 1000L - Math.min(5000, expires * 500L));
        }

        @Override
        public void processRequest(RequestEvent event) {
            synchronized (pjsua.class) {
                if (engine != this) return;
                Request request = event.getRequest();
                String method = request.getMethod();
                Call call = calls.get(callId(request));
                try {
                    if (method.equals(Request.ACK)) {
                        if (call != null && call.state == PJSIP_INV_STATE_CONNECTING) {
                            setState(call, PJSIP_INV_STATE_CONFIRMED, Response.OK, "OK");
                        }
                        return;
                    }
                    ServerTransaction transaction = event.getServerTransaction();
                    if (transaction == null) transaction = provider.getNewServerTransaction(request);
                    Account account = call != null ? call.account : account(request);
                    if (method.equals(Request.INVITE) && call == null) {
                        if (account == null) {
                            transaction.sendResponse(messages.createResponse(Response.NOT_FOUND, request));
                            return;
                        }
                        call = new Call(nextCallId++, account, true, PJSIP_INV_STATE_INCOMING);
                        call.inviteServer = transaction;
                        call.dialog = transaction.getDialog();
                        calls.put(callId(request), call);
                        FromHeader from = (FromHeader) request.getHeader(FromHeader.NAME);
                        callback.on_incoming_call(account.id, call.id, "<" + from.getAddress().getURI() + ">");
                        return;
                    }
                    // An INVITE for a call that already exists falls through here and gets a bare
                    // 200 with no SDP and no state change, where pjsip treats it as a re-INVITE
                    // and answers with SDP.
                    boolean known = call != null || method.equals(Request.NOTIFY) && account != null;
                    transaction.sendResponse(messages.createResponse(known ? Response.OK : Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request));
                    if (!known) return;
                    String body = request.getRawContent() == null ? "" : new String(request.getRawContent(), "UTF-8");
                    if (method.equals(Request.CANCEL) && call.incoming && call.state < PJSIP_INV_STATE_CONNECTING) {
                        answer(call, Response.REQUEST_TERMINATED);
                    } else if (method.equals(Request.BYE)) {
                        setState(call, PJSIP_INV_STATE_DISCONNECTED, Response.OK, "Normal call clearing");
                    } else if (method.equals(Request.INFO)) {
                        ContentTypeHeader type = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
                        Matcher signal = Pattern.compile("Signal\\s*=\\s*(\\S)").matcher(body);
                        if (type != null && type.getContentSubType().equalsIgnoreCase("dtmf-relay") && signal.find()) {
                            callback.on_dtmf_digit(call.id, signal.group(1).charAt(0));
                        } else if (hookCallback != null) {
                            hookCallback.on_info_received(account.id, call.id, new pj_str_t(body));
                        }
                    } else if (method.equals(Request.UPDATE) && hookCallback != null) {
                        hookCallback.on_update_received(account.id, call.id, new pj_str_t(request.toString()), new pj_str_t(body));
                    } else if (method.equals(Request.NOTIFY) && notifyCallback != null) {
                        EventHeader type = (EventHeader) request.getHeader(EventHeader.NAME);
                        FromHeader from = (FromHeader) request.getHeader(FromHeader.NAME);
                        notifyCallback.on_notify_received(account.id, new pj_str_t(from.getAddress().toString()),
                                new pj_str_t(type == null ? "" : type.getEventType()), new pj_str_t(body));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void processTimeout(TimeoutEvent event) {
            synchronized (pjsua.class) {
                if (event.isServerTransaction() || engine != this) return;
                Object data = event.getClientTransaction().getApplicationData();
                if (data instanceof Account) {
                    callback.on_reg_state(((Account) data).id, Response.REQUEST_TIMEOUT, "Request Timeout", 0);
                } else if (data instanceof Call && ((Call) data).state != PJSIP_INV_STATE_DISCONNECTED) {
                    setState((Call) data, PJSIP_INV_STATE_DISCONNECTED, Response.REQUEST_TIMEOUT, "Request Timeout");
                }
            }
        }

        @Override
        public void processIOException(IOExceptionEvent event) {
        }

        @Override
        public void processTransactionTerminated(TransactionTerminatedEvent event) {
        }

        @Override
        public void processDialogTerminated(DialogTerminatedEvent event) {
        }
    }
}
