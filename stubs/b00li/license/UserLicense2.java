/*
 * Stand-in for the client of the app's sign-in and licence server (UserLicense2), which can't be
 * had. It stands for a licence server that ALWAYS refuses: every request that would go to the
 * server is answered later on the main thread with onError("AUTH", ...), and nothing here can
 * grant a licence. What is local is real: the saved account, the last account and cid typed, the
 * device id (all kept in SharedPreferences), the listeners and the time of the last answer.
 */
package b00li.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import b00li.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.UUID;

import p2psvideo.P2PSMgr;

public class UserLicense2 {
    /** Pause between a request and its answer, so retry loops of the dialogs do not spin. */
    private static final long ANSWER_DELAY_MS = 3000;

    private final SharedPreferences _prefs;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final String _server;
    private String _ua;
    private long _serverTime;
    private Runnable _singlePlayAnswer;
    private IOnLicenseUpdate _onLicenseUpdate;

    /** The manager, app id and register address are unused: no request is ever sent. */
    public UserLicense2(Context ctx, P2PSMgr mgr, String server, String appId, String register) {
        _prefs = ctx.getSharedPreferences("user_license", Context.MODE_PRIVATE);
        _server = server;
    }

    public interface IOnLogin {
        void onLogin(AccountInfo info);

        void onError(String code, String msg);
    }

    public interface IOnQid {
        void onQid(Qid qid);

        void onError(String code, String msg);
    }

    public interface IOnPoll {
        void onPoll(PollInformation info);

        void onError(String code, String msg);
    }

    public interface IOnLicenseUpdate {
        /** timestamp: the server's time in ms. */
        void onServerTimeUpdate(long timestamp);

        void onLicenseUpdate();
    }

    public interface IOnSinglePlay {
        /** forcePlay: another session took the play over. */
        void onSinglePlay(boolean forcePlay);
    }

    /** Receives the refusal of a request. */
    private interface IOnRefused {
        void onError(String code, String msg);
    }

    public static class ProductInfo {
        public String pid;
        public boolean enabled;
        public boolean trial;
        /** Seconds left. */
        public long leftTime;
        /** Seconds since 1970. */
        public long createTime;
        public long expireTime;
    }

    public static class AccountInfo {
        public String account;
        public String cid;
        public String cid_access_token;
        public boolean confirmed;
        public JSONObject product_config;
        public ProductInfo[] products;

        /**
         * Parses an account in the shape toJSON writes (keys named as the fields). strict: a JSON
         * naming neither an account nor a cid is an error.
         */
        public static AccountInfo fromJSON(String json, boolean strict) throws JSONException {
            JSONObject o = new JSONObject(json);
            AccountInfo a = new AccountInfo();
            a.account = o.isNull("account") ? null : o.getString("account");
            a.cid = o.isNull("cid") ? null : o.getString("cid");
            a.cid_access_token = o.isNull("cid_access_token") ? null : o.getString("cid_access_token");
            a.confirmed = o.optBoolean("confirmed");
            a.product_config = o.optJSONObject("product_config");
            JSONArray list = o.optJSONArray("products");
            if (list != null) {
                a.products = new ProductInfo[list.length()];
                for (int i = 0; i < list.length(); i++) {
                    JSONObject p = list.getJSONObject(i);
                    ProductInfo pi = new ProductInfo();
                    pi.pid = p.getString("pid");
                    pi.enabled = p.optBoolean("enabled");
                    pi.trial = p.optBoolean("trial");
                    pi.leftTime = p.optLong("leftTime");
                    pi.createTime = p.optLong("createTime");
                    pi.expireTime = p.optLong("expireTime");
                    a.products[i] = pi;
                }
            }
            if (strict && !a.hasAccountInfo() && !a.hasCustomerInfo())
                throw new JSONException("no account and no cid");
            return a;
        }

        JSONObject toJSON() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("account", account);
            o.put("cid", cid);
            o.put("cid_access_token", cid_access_token);
            o.put("confirmed", confirmed);
            o.put("product_config", product_config);
            if (products != null) {
                JSONArray list = new JSONArray();
                for (ProductInfo pi : products) {
                    JSONObject p = new JSONObject();
                    p.put("pid", pi.pid);
                    p.put("enabled", pi.enabled);
                    p.put("trial", pi.trial);
                    p.put("leftTime", pi.leftTime);
                    p.put("createTime", pi.createTime);
                    p.put("expireTime", pi.expireTime);
                    list.put(p);
                }
                o.put("products", list);
            }
            return o;
        }

        /** The product that expires last (expired or disabled ones included), null without products. */
        public ProductInfo getCurrentProduct() {
            ProductInfo cur = null;
            if (products != null) {
                for (ProductInfo pi : products) {
                    if (cur == null || pi.expireTime > cur.expireTime)
                        cur = pi;
                }
            }
            return cur;
        }

        public boolean hasAccountInfo() {
            return account != null && !account.isEmpty();
        }

        public boolean hasCustomerInfo() {
            return cid != null && !cid.isEmpty();
        }

        /** Takes what the other one holds over what this one holds. */
        public void updateAccountInfo(AccountInfo other) {
            if (other.account != null)
                account = other.account;
            if (other.cid != null)
                cid = other.cid;
            if (other.cid_access_token != null)
                cid_access_token = other.cid_access_token;
            if (other.product_config != null)
                product_config = other.product_config;
            if (other.products != null)
                products = other.products;
            confirmed = other.confirmed;
        }
    }

    public static class Qid {
        private final String _qid;
        /** SystemClock.elapsedRealtime() when it expires. */
        private final long _expireAt;

        Qid(String qid, long expireAt) {
            _qid = qid;
            _expireAt = expireAt;
        }

        public String getQid() {
            return _qid;
        }

        /** Seconds left. */
        public long lifeTime() {
            return (_expireAt - android.os.SystemClock.elapsedRealtime()) / 1000;
        }
    }

    public static class PollInformation {
        public int type;
        public boolean end;
        public int status;
        /** The account JSON (AccountInfo.fromJSON) once a sign-in ends. */
        public String state;
    }

    public static class ServerTime {
        private final long _ms;

        ServerTime(long ms) {
            _ms = ms;
        }

        public long getTime() {
            return _ms;
        }

        public Date toDate() {
            return new Date(_ms);
        }
    }

    /**
     * Answers a request later on the main thread: the server's time becomes this machine's
     * clock, the licence-update listener hears of it, then the request is refused.
     */
    private Runnable _refuse(final String request, final IOnRefused cb) {
        Runnable answer = new Runnable() {
            @Override
            public void run() {
                if (_singlePlayAnswer == this)
                    _singlePlayAnswer = null;
                _serverTime = System.currentTimeMillis();
                Logger.log(Log.INFO, _server + " refused " + request + " (ua " + _ua + ")");
                if (_onLicenseUpdate != null)
                    _onLicenseUpdate.onServerTimeUpdate(_serverTime);
                if (cb != null)
                    cb.onError("AUTH", "refused by the licence server");
            }
        };
        _handler.postDelayed(answer, ANSWER_DELAY_MS);
        return answer;
    }

    public void login(String account, String password, String qid, IOnLogin cb) {
        _prefs.edit().putString("last_account", account).apply();
        _refuse("login", cb::onError);
    }

    public void loginByCid(String cid, String password, String account, String qid, IOnLogin cb) {
        _prefs.edit().putString("last_cid", cid).apply();
        _refuse("loginByCid", cb::onError);
    }

    public void registerAccount(String account, String password, String retailerId, String productId, String qid,
            IOnLogin cb) {
        _refuse("registerAccount", cb::onError);
    }

    public void registerCid(String productId, String retailerId, String password, String qid, IOnLogin cb) {
        _refuse("registerCid", cb::onError);
    }

    public void refreshAccount(AccountInfo info, String qid, String productId, IOnLogin cb) {
        _refuse("refreshAccount", cb::onError);
    }

    public void chargeCid(String sn, IOnLogin cb) {
        _refuse("chargeCid", cb::onError);
    }

    public void updateCurrentLicenseInfo(IOnLogin cb) {
        _refuse("updateCurrentLicenseInfo", cb::onError);
    }

    public void allocateLoginQid(IOnQid cb) {
        _refuse("allocateLoginQid", cb::onError);
    }

    public void allocateRegisterQid(IOnQid cb) {
        _refuse("allocateRegisterQid", cb::onError);
    }

    public void allocatePurchaseQid(IOnQid cb) {
        _refuse("allocatePurchaseQid", cb::onError);
    }

    public void pollQid(String qid, IOnPoll cb) {
        _refuse("pollQid", cb::onError);
    }

    /** Opens a single-play session (forcePlay: take it over from another one); it is refused. */
    public void startSinglePlay(boolean forcePlay) {
        stopSinglePlay();
        _singlePlayAnswer = _refuse("startSinglePlay", null);
    }

    public void stopSinglePlay() {
        if (_singlePlayAnswer != null)
            _handler.removeCallbacks(_singlePlayAnswer);
        _singlePlayAnswer = null;
    }

    /** The time of the last answer, 0 before any. */
    public ServerTime getServerTime() {
        return new ServerTime(_serverTime);
    }

    /** Keeps the account (and its account/cid as the last ones) and tells the listener. */
    public void saveAccount(AccountInfo info) {
        SharedPreferences.Editor ed = _prefs.edit();
        try {
            ed.putString("account", info.toJSON().toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (info.account != null)
            ed.putString("last_account", info.account);
        if (info.cid != null)
            ed.putString("last_cid", info.cid);
        ed.apply();
        if (_onLicenseUpdate != null)
            _onLicenseUpdate.onLicenseUpdate();
    }

    /** The saved account, null without one. */
    public AccountInfo getCurrentAccountInfo() {
        String json = _prefs.getString("account", null);
        if (json == null)
            return null;
        try {
            return AccountInfo.fromJSON(json, false);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Drops the saved account; the listener hears of it when there was one. */
    public void logout() {
        if (!_prefs.contains("account"))
            return;
        _prefs.edit().remove("account").apply();
        if (_onLicenseUpdate != null)
            _onLicenseUpdate.onLicenseUpdate();
    }

    public String getLastAccount() {
        return _prefs.getString("last_account", null);
    }

    public String getLastCid() {
        return _prefs.getString("last_cid", null);
    }

    /** A random id made on first use and kept. */
    public String getDeviceId() {
        String id = _prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            _prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public void setOnLicenseUpdate(IOnLicenseUpdate l) {
        _onLicenseUpdate = l;
    }

    /** A refusing server never reports a take-over, so this listener is never called. */
    public void setOnSinglePlay(IOnSinglePlay l) {
    }

    public void setUA(String ua) {
        _ua = ua;
    }

    /** True while an account is saved and no answer has come yet. */
    public boolean needRefreshLicense() {
        return _serverTime == 0 && _prefs.contains("account");
    }

    /** Drops the answers not given yet. */
    public void destroy() {
        _handler.removeCallbacksAndMessages(null);
        _singlePlayAnswer = null;
    }
}
