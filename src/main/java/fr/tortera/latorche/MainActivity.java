/*
 * Hosts a full-screen WebView that loads a local HTML page and gives it a speech bridge named
 * HectorVoix. onCreate sets up the WebView, registers the bridge and starts the text-to-speech
 * engine, which becomes ready later in a callback. etatVoix holds the engine state shared by that
 * callback and the bridge methods. Engine readiness and the end of each utterance are reported to
 * the page by running JavaScript on the UI thread through appelerJeu. Back presses are offered to
 * the page first, and the lifecycle methods stop speech, pause the WebView and release both.
 */
package fr.tortera.latorche;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView web;
    private volatile TextToSpeech voix;
    /**
     * -1 while the engine is still starting, 0 if it failed, 1 once ready; volatile because the
     * bridge methods run on a WebView thread, not the UI thread.
     */
    private volatile int etatVoix = -1;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pas de zoom, des media sans geste utilisateur.
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setSupportZoom(false);
        ws.setMediaPlaybackRequiresUserGesture(false);
        web.setBackgroundColor(0xFFF3F6EF);
        // Registered before loadUrl so the page finds HectorVoix from its first script.
        web.addJavascriptInterface(new Voix(), "HectorVoix");
        preparerVoix();
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
        immersif();
    }

    private void immersif() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus can leave the system bars visible, so the flags are applied again.
        if (hasFocus) immersif();
    }

    // Retour Android / gestuelle de retour : ne ferme jamais l’appli d’un coup.
    // S’il y a un écran intérieur ouvert, la navigation HTML revient en arrière ;
    // sinon l’appli passe en arrière-plan.
    @Override public void onBackPressed() {
        // The page answers 1 only if it defines laTorcheRetour and that call returns true; any
        // other result, including "null", sends the task to the background rather than finishing
        // the activity.
        web.evaluateJavascript(
            "(window.laTorcheRetour && window.laTorcheRetour()) ? 1 : 0",
            new ValueCallback<String>() {
                public void onReceiveValue(String valeur) {
                    if (!"1".equals(valeur)) moveTaskToBack(true);
                }
            });
    }

    private void preparerVoix() {
        try {
            voix = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    // hectorVoixPrete is called below on failure too, so the page can query
                    // disponible again and get a final answer.
                    etatVoix = status == TextToSpeech.SUCCESS ? 1 : 0;
                    if (etatVoix == 1) {
                        voix.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            public void onStart(String id) {}
                            // Done, error and stop (cut off mid-speech) all go through finLecture, so
                            // each started utterance yields exactly one end notice to the page.
                            public void onDone(String id) { finLecture(id); }
                            public void onError(String id) { finLecture(id); }
                            public void onStop(String id, boolean interrupted) { finLecture(id); }
                        });
                    }
                    appelerJeu("window.hectorVoixPrete && window.hectorVoixPrete()");
                }
            });
        } catch (Exception e) { etatVoix = 0; }
    }

    private Locale locale(String lang) {
        // Only "en" selects English (UK); any other value, null included, gives France French.
        return "en".equals(lang) ? Locale.UK : Locale.FRANCE;
    }

    private void finLecture(String id) {
        // Keeps only digits, so "u-42" becomes "42" and null becomes empty, and the value placed
        // inside the quoted JavaScript string holds digits only.
        String uid = id == null ? "" : id.replaceAll("[^0-9]", "");
        appelerJeu("window.hectorVoixFinie && window.hectorVoixFinie('" + uid + "')");
    }

    private void appelerJeu(final String js) {
        runOnUiThread(new Runnable() { public void run() {
            if (web != null) web.evaluateJavascript(js, null);
        }});
    }

    // Cet objet est exposé à la page locale ; n’offrir ici que des actions de lecture vocale.
    private class Voix {
        @JavascriptInterface public boolean disponible(String lang) {
            // Local copy: onDestroy may set the field to null on the UI thread during this call.
            TextToSpeech voix = MainActivity.this.voix;
            // While the engine is still starting this answers true, so the page does not drop
            // speech before hectorVoixPrete arrives.
            if (etatVoix == -1) return true;
            if (etatVoix == 0 || voix == null) return false;
            int r = voix.isLanguageAvailable(locale(lang));
            // Negative codes mean the language is missing; English then retries with US.
            if (r < 0 && "en".equals(lang)) r = voix.isLanguageAvailable(Locale.US);
            return r >= 0;
        }
        @JavascriptInterface public String voix(String lang) {
            TextToSpeech voix = MainActivity.this.voix;
            JSONArray a = new JSONArray();
            if (etatVoix != 1 || voix == null) return a.toString();
            try {
                Set<Voice> vs = voix.getVoices();
                if (vs == null) return a.toString();
                for (Voice v : vs) {
                    Locale l = v.getLocale();
                    Set<String> f = v.getFeatures();
                    // Compares the bare language code, e.g. "fr"; a null lang throws here and the
                    // catch returns the empty array.
                    if (l == null || !lang.equals(l.getLanguage())) continue;
                    if (f != null && f.contains("notInstalled")) continue;
                    JSONObject o = new JSONObject();
                    o.put("id", v.getName());
                    o.put("nom", v.getName());
                    // Gives e.g. "fr-FR", or "fr-" when the locale has no country.
                    o.put("lang", l.getLanguage() + "-" + l.getCountry());
                    o.put("local", !v.isNetworkConnectionRequired());
                    a.put(o);
                }
            } catch (Exception e) {}
            return a.toString();
        }
        @JavascriptInterface public void parler(String texte, String lang, String id, String nomVoix, String hauteur) {
            TextToSpeech voix = MainActivity.this.voix;
            // Ends the request at once so the page is not left waiting for hectorVoixFinie.
            if (etatVoix != 1 || voix == null) { finLecture(id); return; }
            int langue = voix.setLanguage(locale(lang));
            if (langue < 0 && "en".equals(lang)) voix.setLanguage(Locale.US);
            if (nomVoix != null && nomVoix.length() > 0) {
                try {
                    Set<Voice> vs = voix.getVoices();
                    if (vs != null) for (Voice v : vs) {
                        // If no voice matches the name, the voice set earlier stays in use.
                        if (nomVoix.equals(v.getName())) { voix.setVoice(v); break; }
                    }
                } catch (Exception e) {}
            }
            float pitch = .95f;
            // Limits pitch to 0.5–1.5: "2" gives 1.5, while "abc" or null keeps 0.95.
            try { pitch = Math.max(.5f, Math.min(1.5f, Float.parseFloat(hauteur))); } catch (Exception e) {}
            voix.setPitch(pitch);
            // QUEUE_FLUSH cuts off any utterance still playing, which ends in onStop; id comes back
            // in onDone, onError or onStop.
            int r = voix.speak(texte, TextToSpeech.QUEUE_FLUSH, null, id);
            // A rejected request gets no progress callback, so its end is reported here.
            if (r != TextToSpeech.SUCCESS) finLecture(id);
        }
        @JavascriptInterface public void arreter() {
            TextToSpeech voix = MainActivity.this.voix;
            if (voix != null && etatVoix == 1) voix.stop();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Speech stops as soon as the activity leaves the foreground.
        if (voix != null && etatVoix == 1) voix.stop();
        if (web != null) web.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }
    @Override protected void onDestroy() {
        if (voix != null) {
            voix.shutdown();
            // Later bridge calls see null and do nothing; one already under way keeps its copy,
            // which the shut-down engine refuses.
            voix = null;
        }
        if (web != null) {
            web.destroy();
        }
        super.onDestroy();
    }
}
