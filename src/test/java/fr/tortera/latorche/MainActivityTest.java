/*
 * Robolectric tests for MainActivity. Each test starts from an activity that has only been
 * created, then takes the WebView and the last TextToSpeech instance through their shadows. The
 * page side is played by calling HectorVoix methods through reflection, and the engine side by
 * firing the listeners the activity registered on the shadow. Most checks read the last JavaScript
 * the activity evaluated. The order matters: voices, languages and speech only work after onInit
 * reports SUCCESS.
 */
package fr.tortera.latorche;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity lancée par Robolectric ; la page est jouée en appelant HectorVoix, le moteur en appelant ses écouteurs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The exact system UI visibility the activity must set. assertEquals compares the whole int,
     * so a missing or extra flag fails.
     */
    private static final int IMMERSIF = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    /**
     * Script the activity evaluates once the engine finishes initialising, whether it succeeds or
     * fails, and again after arreter.
     */
    private static final String PRETE = "window.hectorVoixPrete && window.hectorVoixPrete()";

    private ActivityController<MainActivity> ctrl;
    private MainActivity activite;
    private WebView vue;
    private ShadowWebView web;
    private TextToSpeech moteur;
    private ShadowTextToSpeech tts;

    /**
     * Only create() runs here, so tests that need start, resume or pause drive ctrl themselves.
     * The TTS instance must already exist after onCreate for moteur and tts to be set.
     */
    @Before public void lancer() {
        ctrl = Robolectric.buildActivity(MainActivity.class).create();
        activite = ctrl.get();
        // The cast assumes the WebView is the first child of the content view; any other layout
        // fails with ClassCastException.
        vue = (WebView) ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0);
        web = shadowOf(vue);
        moteur = ShadowTextToSpeech.getLastTextToSpeechInstance();
        tts = shadowOf(moteur);
    }

    /**
     * Picks the first public method with the given name, whatever its parameter types. Exceptions
     * thrown by that method arrive wrapped in InvocationTargetException. To pass a single null
     * argument, callers wrap it as new Object[] {null}.
     */
    private Object appel(String nom, Object... args) throws Exception {
        Object hector = web.getJavascriptInterface("HectorVoix");
        for (Method m : hector.getClass().getMethods()) if (m.getName().equals(nom)) return m.invoke(hector, args);
        throw new NoSuchMethodException(nom);
    }

    /**
     * Checks only the last evaluated script, so it must run right after the event. The uid passed
     * here lacks the "u-" prefix: utterance "u-42" must report '42'.
     */
    private void finie(String uid) {
        assertEquals("window.hectorVoixFinie && window.hectorVoixFinie('" + uid + "')", web.getLastEvaluatedJavascript());
    }

    @Test public void demarrage() throws Exception {
        ctrl.start().resume().visible();
        assertEquals("fr.tortera.latorche", activite.getPackageName());
        // Opening the asset proves index.html is packaged; a missing file throws IOException.
        activite.getAssets().open("index.html").close();
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("HectorVoix"));
        assertEquals(0xFFF3F6EF, web.getBackgroundColor());
        WebSettings ws = vue.getSettings();
        assertTrue(ws.getJavaScriptEnabled() && ws.getDomStorageEnabled());
        assertFalse(ws.supportZoom() || ws.getMediaPlaybackRequiresUserGesture());
        assertTrue((activite.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(IMMERSIF, activite.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test public void focusRetrouve() {
        View decor = activite.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        // Losing focus leaves the flags as they are. Only regaining focus restores the full
        // immersive set.
        activite.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        activite.onWindowFocusChanged(true);
        assertEquals(IMMERSIF, decor.getSystemUiVisibility());
    }

    @Test public void retour() {
        activite.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.laTorcheRetour()"));
        // The page answers "1" and the task stays in front; an answer of "null" sends it to the
        // back.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(shadowOf(activite).isTaskMovedToBack());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(activite).isTaskMovedToBack());
    }

    @Test public void moteurEnEchec() throws Exception {
        // Before init, "fr" is reported available; after onInit(ERROR) it is not, and no progress
        // listener is installed.
        assertEquals(true, appel("disponible", "fr"));
        tts.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(PRETE, web.getLastEvaluatedJavascript());
        assertNull(tts.getUtteranceProgressListener());
        assertEquals(false, appel("disponible", "fr"));
    }

    @Test public void moteurPretEtDisponible() throws Exception {
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(PRETE, web.getLastEvaluatedJavascript());
        assertNotNull(tts.getUtteranceProgressListener());
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Only Locale.US is registered, so "en" is available and "fr" is not.
        assertEquals(false, appel("disponible", "fr"));
        assertEquals(true, appel("disponible", "en"));
    }

    @Test public void voix() throws Exception {
        ShadowTextToSpeech.addVoice(new Voice("Hector", Locale.FRANCE, 300, 300, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("Absente", Locale.FRENCH, 300, 300, false, Collections.singleton("notInstalled")));
        ShadowTextToSpeech.addVoice(new Voice("Arthur", Locale.UK, 300, 300, true, Collections.emptySet()));
        // Before init the list is empty. Afterwards only Hector remains: Absente carries the
        // "notInstalled" feature, and Arthur is en-GB. Hector needs no network, and "local" comes
        // out true.
        assertEquals("[]", appel("voix", "fr"));
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        JSONArray a = new JSONArray((String) appel("voix", "fr"));
        assertEquals(1, a.length());
        JSONObject o = a.getJSONObject(0);
        assertEquals("Hector|Hector|fr-FR|true",
            o.get("id") + "|" + o.get("nom") + "|" + o.get("lang") + "|" + o.get("local"));
        assertEquals("[]", appel("voix", new Object[] {null}));
    }

    @Test public void parler() throws Exception {
        // Arguments are text, language, utterance id, voice name and pitch. Before init nothing is
        // spoken, yet the page still gets its finish callback for "7".
        appel("parler", "Bonjour", "fr", "u-7", "", "1");
        finie("7");
        assertNull(tts.getLastSpokenText());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Voice hector = new Voice("Hector", Locale.FRANCE, 300, 300, false, Collections.emptySet());
        ShadowTextToSpeech.addVoice(hector);
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        appel("parler", "Bonjour", "fr", "u-42", "Hector", "2");
        assertEquals("Bonjour", tts.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
        assertEquals(Locale.FRANCE, tts.getCurrentLanguage());
        assertEquals(hector, tts.getCurrentVoice());
        // Pitch "2" is stored as 150; the unparsable "abc" below gives 95.
        assertEquals(150, hauteur());
        // Running the main looper delivers the shadow's completion, which makes the activity
        // report "42" finished.
        shadowOf(Looper.getMainLooper()).idle();
        finie("42");
        // With no voice name and "en", the engine ends up on Locale.UK even though Locale.US is
        // also registered.
        appel("parler", "Hello", "en", "u-43", null, "abc");
        assertEquals(Locale.UK, tts.getCurrentLanguage());
        assertEquals(95, hauteur());
        // An error on the utterance is also reported to the page as finished.
        tts.getUtteranceProgressListener().onError("u-43");
        finie("43");
        moteur.shutdown();
        // After shutdown, parler reports the finish right away.
        appel("parler", "Refus", "fr", "u-44", null, null);
        finie("44");
    }

    /** Hauteur en centièmes, telle que TextToSpeech la garde pour le moteur. */
    private int hauteur() {
        // Reads the framework's private mParams bundle, so this helper depends on that internal
        // field name.
        return ReflectionHelpers.<android.os.Bundle>getField(moteur, "mParams").getInt("pitch");
    }

    @Test public void arreter() throws Exception {
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        appel("parler", "Bonjour", "fr", "u-1", null, null);
        assertFalse(tts.isStopped());
        // Stopping also re-evaluates PRETE; the engine's later onStop still reports utterance "1"
        // as finished.
        appel("arreter");
        assertTrue(tts.isStopped());
        assertEquals(PRETE, web.getLastEvaluatedJavascript());
        tts.getUtteranceProgressListener().onStop("u-1", true);
        finie("1");
    }

    @Test public void cycleDeVie() throws Exception {
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ctrl.start().resume();
        assertTrue(web.wasOnResumeCalled());
        appel("parler", "Bonjour", "fr", "u-1", null, null);
        // Pause stops speech and pauses the WebView. Destroy then shuts the engine down, after
        // which disponible is false and voix is empty.
        ctrl.pause();
        assertTrue(tts.isStopped() && web.wasOnPauseCalled());
        ctrl.stop().destroy();
        assertTrue(tts.isShutdown() && web.wasDestroyCalled());
        assertEquals(false, appel("disponible", "fr"));
        assertEquals("[]", appel("voix", "fr"));
    }
}
