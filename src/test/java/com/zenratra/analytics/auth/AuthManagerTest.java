/*
 * Exercises AuthManager's static email, Google and Facebook sign-in, per-user and keyed config
 * storage, and remote config fetching under Robolectric. Every result arrives through one recorder
 * that implements all the callback interfaces. Each test signs out first and uses a new random
 * email, so no test depends on a user or an account left by another. Callbacks can be posted to
 * the main looper, so results are read only after idling it. Provider sign-ins are driven through
 * activity results on an AppActivity. The last test resets the module flags by reflection and
 * reruns init with different meta-data.
 */
package com.zenratra.analytics.auth;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sollatro.app.AppActivity;
import com.zenratra.analytics.info.UserInfo;
import com.zenratra.utils.DLog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    /** Records every callback as text, in order. */
    static class Rec implements AuthCallback, WriteCallback, ResultCallback, RemoteConfigManager.RemoteConfigListener {
        final List<Object> got = new ArrayList<>();
        public void onSuccess() { got.add("ok"); }
        public void onFailure(String message) { got.add("fail " + message); }
        public void onFailure() { got.add("fail"); }
        public void onSuccess(Object obj) { got.add(obj); }
        public void onFailure(int code, String message) { got.add(code); }
        public void onSuccess(Map<String, Object> result) { got.add(result); }

        /**
         * Idles the main looper first so posted callbacks have run, then requires exactly one
         * entry and removes it. The list is empty again for the next call, and a missing or
         * doubled callback fails here instead of leaking into a later check.
         */
        Object last() {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, got.size());
            return got.remove(0);
        }
    }

    /**
     * Target type for typed reads: readConfigs fills the public fields "name" and "level" from the
     * stored map and needs the implicit no-argument constructor.
     */
    public static class Hero {
        public String name;
        public int level;
    }

    private Rec rec;
    private String email;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        rec = new Rec();
        // A random address per test means a sign-up never meets an address already registered by
        // another test in the same process.
        email = UUID.randomUUID() + "@example.org";
        // Ensures getCurrentUser starts null even if an earlier test left someone signed in.
        AuthManager.signOut();
    }

    @Test
    public void emailSignUpSignInCurrentUserAndSignOut() {
        AuthManager.signUpWithEmail(email, "secret1", rec);
        assertEquals("ok", rec.last());
        UserInfo user = AuthManager.getCurrentUser();
        assertEquals(email, user.email);
        assertFalse(user.uid.isEmpty());

        AuthManager.signOut();
        assertNull(AuthManager.getCurrentUser());
        AuthManager.signInWithEmail(email, "secret1", rec);
        assertEquals("ok", rec.last());
        // Signing in again after sign-out must give back the uid assigned at sign-up, so the uid
        // belongs to the account, not to the session.
        assertEquals(user.uid, AuthManager.getCurrentUser().uid);
    }

    @Test
    public void wrongPasswordUnknownEmailAndTakenEmailFail() {
        AuthManager.signUpWithEmail(email, "secret1", rec);
        assertEquals("ok", rec.last());
        AuthManager.signUpWithEmail(email, "other", rec);
        // Only the prefix of the message is checked, so the rest of the message text can differ
        // without breaking the test.
        assertTrue(((String) rec.last()).startsWith("fail The email address is already in use"));
        AuthManager.signOut();
        AuthManager.signInWithEmail(email, "wrong", rec);
        assertEquals("fail The password is invalid.", rec.last());
        // Prefixing "nobody-" gives an address that was never signed up, which triggers the
        // no-user-record failure.
        AuthManager.signInWithEmail("nobody-" + email, "secret1", rec);
        assertTrue(((String) rec.last()).startsWith("fail There is no user record"));
        // Failed sign-ins leave no current user behind, even though an account was signed up and
        // signed out earlier in this test.
        assertNull(AuthManager.getCurrentUser());
    }

    @Test
    public void googleAndFacebookSignInThroughActivityResults() {
        // A created AppActivity is needed so the shadow records startActivityForResult and can
        // route the result back into the activity.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).create().get();
        ShadowActivity shadow = shadowOf(activity);

        AuthManager.googleSignIn(activity, rec);
        ShadowActivity.IntentForResult google = shadow.getNextStartedActivityForResult();
        assertEquals(9001, google.requestCode);
        // Copies the launched intent and adds the extras "id", "email" and "displayName", which
        // become the current user's fields once the result is handled.
        Intent account = new Intent(google.intent).putExtra("id", "g-1").putExtra("email", email).putExtra("displayName", "Ann");
        // Delivers the result as if the launched screen had returned it; rec receives "ok" only if
        // the activity hands the result on to AuthManager.
        shadow.receiveResult(google.intent, Activity.RESULT_OK, account);
        assertEquals("ok", rec.last());
        assertEquals("Ann", AuthManager.getCurrentUser().displayName);
        assertEquals(email, AuthManager.getCurrentUser().email);

        AuthManager.signOut();
        AuthManager.facebookSignIn(activity, rec);
        ShadowActivity.IntentForResult facebook = shadow.getNextStartedActivityForResult();
        // The Facebook result carries the name under "name", not "displayName", yet it ends up as
        // the user's displayName.
        Intent user = new Intent(facebook.intent).putExtra("id", "f-1").putExtra("name", "Bo").putExtra("email", email);
        shadow.receiveResult(facebook.intent, Activity.RESULT_OK, user);
        assertEquals("ok", rec.last());
        assertEquals("Bo", AuthManager.getCurrentUser().displayName);
    }

    @Test
    public void canceledGoogleAndFacebookSignInsReportFailures() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).create().get();
        ShadowActivity shadow = shadowOf(activity);
        AuthManager.googleSignIn(activity, rec);
        // A canceled Google result with null data reports through onFailure(String) with the
        // message "16 sign in canceled".
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("fail 16 sign in canceled", rec.last());

        AuthManager.facebookSignIn(activity, rec);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A Facebook cancel reports just "cancel", and neither canceled flow leaves a current
        // user.
        assertEquals("fail cancel", rec.last());
        assertNull(AuthManager.getCurrentUser());
    }

    @Test
    public void configsAreWrittenAndReadBack() {
        AuthManager.signUpWithEmail(email, "secret1", rec);
        assertEquals("ok", rec.last());
        Map<String, Object> configs = new HashMap<>();
        configs.put("name", "Ann");
        configs.put("level", 7);
        // The boolean return means the write was accepted, and completion arrives separately as
        // "ok" on the callback.
        assertTrue(AuthManager.writeCurrentUserConfigs(configs, rec));
        assertEquals("ok", rec.last());
        AuthManager.readCurrentUserConfigs(rec);
        Map<?, ?> stored = (Map<?, ?>) rec.last();
        assertEquals("Ann", stored.get("name"));
        // An untyped read returns the stored int 7 as the Long 7L, while the typed read below
        // still fills the int field of Hero.
        assertEquals(7L, stored.get("level"));

        assertTrue(AuthManager.writeConfigs("heroes", "h1", configs, rec));
        assertEquals("ok", rec.last());
        AuthManager.readConfigs("heroes", "h1", Hero.class, rec);
        Hero hero = (Hero) rec.last();
        assertEquals("Ann", hero.name);
        assertEquals(7, hero.level);
    }

    @Test
    public void readsReport202WithoutUserAnd204ForAnotherShape() {
        // setUp signed out, so with no current user the typed read reports code 202, and the write
        // returns false with a bare failure.
        AuthManager.readCurrentUserConfigs(Hero.class, rec);
        assertEquals(202, rec.last());
        assertFalse(AuthManager.writeCurrentUserConfigs("x", rec));
        assertEquals("fail", rec.last());

        // A plain string can be stored under "h2", but reading it back as Hero reports 204 because
        // the stored value is not a map of fields.
        AuthManager.writeConfigs("heroes", "h2", "just text", rec);
        assertEquals("ok", rec.last());
        AuthManager.readConfigs("heroes", "h2", Hero.class, rec);
        assertEquals(204, rec.last());
    }

    @Test
    public void remoteConfigsComeBackFromTheFetch() throws Exception {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("welcome_text", "hello");
        defaults.put("show_shop", false);
        // The fetch returns true when started, and a listener set after the fetch still receives
        // the result. The fetched values replace the defaults "hello" and false.
        assertTrue(AuthManager.fetchRemoteConfigs(defaults));
        AuthManager.setRemoteConfigListener(rec);
        Map<?, ?> result = (Map<?, ?>) rec.last();
        assertEquals("Welcome back, commander", result.get("welcome_text"));
        assertEquals(true, result.get("show_shop"));

        // Outside developer mode, a fetch within the hour keeps the values fetched before.
        File changed = new File(tmp.getRoot(), "remote_config.json");
        // Writes a file with a different welcome_text and points the "remoteconfig.file" property
        // at it for the next fetch.
        Files.write(changed.toPath(), "{\"welcome_text\": \"changed\"}".getBytes("UTF-8"));
        System.setProperty("remoteconfig.file", changed.getPath());
        try {
            DLog.setDebug(false);
            AuthManager.fetchRemoteConfigs(defaults);
            AuthManager.setRemoteConfigListener(rec);
            assertEquals("Welcome back, commander", ((Map<?, ?>) rec.last()).get("welcome_text"));
        } finally {
            // Clears the property and turns debug back on, so later tests fetch from the usual
            // source again.
            System.clearProperty("remoteconfig.file");
            DLog.setDebug(true);
        }
    }

    @Test
    public void remoteResultsAreTypedByTheDefaults() {
        Map<String, Object> defaults = new HashMap<>();
        // Defaults decide each result's type. The int 1 comes back as 60L, the float 0.5f as the
        // double 0.35, and an unpublished key keeps its default 3L. "is_spend_user_" is present
        // even though no default names it, giving four entries in all.
        defaults.put("max_level", 1);
        defaults.put("drop_rate", 0.5f);
        defaults.put("not_published", 3L);
        AuthManager.fetchRemoteConfigs(defaults);
        AuthManager.setRemoteConfigListener(rec);
        Map<?, ?> result = (Map<?, ?>) rec.last();
        assertEquals(60L, result.get("max_level"));
        assertEquals(0.35, result.get("drop_rate"));
        assertEquals(3L, result.get("not_published"));
        assertEquals(false, result.get("is_spend_user_"));
        assertEquals(4, result.size());
    }

    /** Clears the flags, as in a fresh process, and runs init with the given meta-data. */
    private static Bundle init(String function) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("FIREBASE_FUNCTION", function);
        // The flags are private statics that keep their values between init calls, so each one is
        // forced to false before init reads the new function list.
        for (String flag : new String[]{"googleEnabled", "facebookEnabled", "authEnabled", "realtimeDbEnabled", "remoteConfigEnabled"}) {
            Field f = AuthManager.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.set(null, false);
        }
        AuthManager.init();
        return meta;
    }

    @Test
    public void functionMetaDataGatesEachModule() throws Exception {
        // An empty function list enables nothing, so there is no current user and sign-up fails
        // with the auth module message.
        init("");
        assertNull(AuthManager.getCurrentUser());
        AuthManager.signUpWithEmail(email, "secret1", rec);
        assertEquals("fail 未集Firebase Auth相關SDK or 未开启该模块的配置", rec.last());

        // With this value, sign-up succeeds, but the database read reports 400 and the write
        // returns false. The remote config fetch also returns false and the listener gets the
        // remote config module message.
        init(" realtimedb,Remoteconfigs");
        AuthManager.signUpWithEmail(email, "secret1", rec);
        assertEquals("ok", rec.last());
        AuthManager.readConfigs("heroes", "h1", rec);
        assertEquals(400, rec.last());
        assertFalse(AuthManager.writeConfigs("heroes", "h1", "x", rec));
        assertEquals("fail", rec.last());
        assertFalse(AuthManager.fetchRemoteConfigs(new HashMap<String, Object>()));
        AuthManager.setRemoteConfigListener(rec);
        assertEquals("fail 未集成 RemoteConfigs 相關SDK or 未开启该模块的配置", rec.last());

        // The token removal stays in the shared bundle, so the later init("google") also runs
        // without a token. Here, reading an unknown key returns null, and Google sign-in fails
        // because google is not in the list.
        init("realtimedb").remove("GOOGLE_REQUEST_TOKEN");
        AuthManager.readConfigs("heroes", "nobody", rec);
        assertNull(rec.last());
        AuthManager.googleSignIn(new Activity(), rec);
        assertEquals("fail 未集成Google 登录相關SDK or 未开启该模块的配置", rec.last());
        init("google");
        // A bare Activity is enough because both calls fail before any activity is started. With
        // google enabled, the missing token gives its own message.
        AuthManager.googleSignIn(new Activity(), rec);
        assertEquals("fail GOOGLE_REQUEST_TOKEN had not set in AndroidManifest.xml", rec.last());
    }
}
