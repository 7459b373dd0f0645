package com.seldafen.ordiniwatg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

// La stampante di rete è un ascoltatore su un indirizzo di loopback, porta 9100; Bluetooth, Wi-Fi e WebView sono di Robolectric.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String INIT = "\u001b@", CUT = "\u001dVA\u0000";
    private MainActivity activity;
    private WebView webView;
    private MainActivity.WebAppInterface ponte;

    @Before
    public void avvia() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        ponte = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidApp");
    }

    @Test
    public void avvio() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(ponte);
        assertEquals("https://www.shop-panel.example/admin_dashboard.php", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void indietro() {
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dispositiviBluetooth() throws Exception {
        BluetoothDevice cucina = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"), bar = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(cucina).setName("Cucina");
        shadowOf(bar).setName("Bar d'Angolo");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(cucina, bar)));
        ponte.getPairedBluetoothDevices();
        String js = aspetta(this::js, "riceviRisultatiBT(");
        JSONArray lista = new JSONArray((String) new JSONTokener(js.substring(18, js.length() - 1)).nextValue());
        Map<String, String> trovati = new HashMap<>();
        for (int i = 0; i < lista.length(); i++) trovati.put(lista.getJSONObject(i).getString("name"), lista.getJSONObject(i).getString("mac"));
        assertEquals(Map.of("Cucina", "00:11:22:33:44:55", "Bar d'Angolo", "66:77:88:99:AA:BB"), trovati);

        shadowOf(adapter).setEnabled(false);
        ponte.getPairedBluetoothDevices();
        assertEquals("riceviRisultatiBT(\"[]\")", aspetta(this::js, "riceviRisultatiBT(\"[]\")"));
        assertEquals("Accendi il Bluetooth sul tablet!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ricercaStampantiLan() throws Exception {
        try (ServerSocket stampante = new ServerSocket(9100, 50, InetAddress.getByName("127.0.0.77"))) {
            impostaWifi(InetAddress.getByName("127.0.0.1"));
            ponte.searchLanPrinters();
            assertEquals("riceviRisultatiLAN('[\"127.0.0.77\"]')", aspetta(this::js, "riceviRisultatiLAN("));
            impostaWifi(null);
            ponte.searchLanPrinters();
            assertEquals("riceviRisultatiLAN('[]')", aspetta(this::js, "riceviRisultatiLAN('[]"));
        }
    }

    @Test
    public void stampaDiProva() throws Exception {
        String ricevuto = ricevi("127.0.0.78", () -> ponte.printTest("ip", "127.0.0.78"));
        assertTrue(ricevuto.startsWith(INIT + "\n      ORDINI WA TG\n"));
        assertTrue(ricevuto.endsWith("Tipo: IP\nIndirizzo: 127.0.0.78\n--------------------------------\n\n\n\n\n\n" + CUT));
        aspetta(ShadowToast::getTextOfLatestToast, "Stampa completata (1 copie)");

        ponte.printTest("ip", "127.0.0.79");
        assertTrue(aspetta(ShadowToast::getTextOfLatestToast, "Errore stampante: ").length() > 18);
    }

    @Test
    public void stampaOrdine() throws Exception {
        JSONObject dati = new JSONObject("{ora_stampa:'16/12/2026 19:30', stampante:{tipo_collegamento:'bluetooth', indirizzo_ip:'00:11:22:33:44:55', copie_stampa:2},"
                + " ordine:{nome_locale:'Pizzeria da Gino', numero_ordine_giornaliero:'7', orario_richiesto:'20:15', nome_cliente:'Mario Rossi', telefono_whatsapp:'3331234567',"
                + " tipo_consegna:'domicilio', via_cliente:'Via Roma', civico:'12', citofono:'Rossi', note_consegna:'Suonare due volte', totale:'16.00',"
                + " prodotti:[{quantita:2, nome:'Margherita', prezzo_unitario:'6.50'}, {quantita:1, nome:'Birra', prezzo_unitario:'3.00'}]}}");
        InputStream stampante = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        ByteArrayOutputStream ricevuti = new ByteArrayOutputStream();
        ponte.printOrder(dati.toString());
        aspetta(() -> { ricevuti.write(stampante.readNBytes(stampante.available())); return "Stampa completata (2 copie)".equals(ShadowToast.getTextOfLatestToast()); });
        ricevuti.write(stampante.readNBytes(stampante.available()));
        String tutto = ricevuti.toString(), copia = tutto.substring(0, tutto.length() / 2);
        assertEquals(copia + copia, tutto);
        assertTrue(copia.startsWith(INIT + "      PIZZERIA DA GINO\n") && copia.endsWith("Grazie per l'ordine!\n\n\n\n\n\n" + CUT));
        assertTrue(copia.contains("ORDINE #7\nData: 16/12/2026 19:30\nCONSEGNA ORE: 20:15\n--------------------------------\nCLIENTE: Mario Rossi\nTEL: 3331234567\n"
                + "VIA: Via Roma 12\nCIT: Rossi\nNOTE: Suonare due volte\n--------------------------------\n"
                + "2x Margherita       EUR 6.50\n1x Birra            EUR 3.00\n--------------------------------\nTOTALE:              EUR 16.00\n"));

        // domicilio senza civico, citofono e note; poi ritiro, su una stampante di rete
        JSONObject ordine = dati.getJSONObject("ordine").put("civico", JSONObject.NULL).put("citofono", "").put("note_consegna", JSONObject.NULL);
        dati.put("stampante", new JSONObject("{tipo_collegamento:'ip', indirizzo_ip:'127.0.0.80', copie_stampa:1}"));
        assertTrue(ricevi("127.0.0.80", () -> ponte.printOrder(dati.toString())).contains("TEL: 3331234567\nVIA: Via Roma \n--------------------------------\n"));
        ordine.put("tipo_consegna", "ritiro");
        dati.put("stampante", new JSONObject("{tipo_collegamento:'ip', indirizzo_ip:'127.0.0.81', copie_stampa:1}"));
        assertTrue(ricevi("127.0.0.81", () -> ponte.printOrder(dati.toString())).contains("TEL: 3331234567\n*** RITIRO / CONSUMO SUL POSTO ***\n-----"));

        dati.remove("stampante");
        ponte.printOrder(dati.toString());
        assertTrue(aspetta(ShadowToast::getTextOfLatestToast, "Errore generazione scontrino: ").length() > 30);
    }

    private void impostaWifi(InetAddress indirizzo) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (indirizzo != null) shadowOf(info).setInetAddress(indirizzo);
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    // Una stampante di rete: accetta una connessione e ne restituisce tutto ciò che riceve
    private String ricevi(String ip, Runnable lavoro) throws Exception {
        try (ServerSocket stampante = new ServerSocket(9100, 1, InetAddress.getByName(ip))) {
            stampante.setSoTimeout(10000);
            lavoro.run();
            try (Socket s = stampante.accept()) { return new String(s.getInputStream().readAllBytes()); }
        }
    }

    private String js() { return shadowOf(webView).getLastEvaluatedJavascript(); }

    private String aspetta(Supplier<String> fonte, String inizio) throws Exception {
        aspetta(() -> fonte.get() != null && fonte.get().startsWith(inizio));
        return fonte.get();
    }

    // Il ponte risponde tramite il looper principale, anche da altri thread: lo si fa girare finché la condizione è vera, 10 s al più
    private void aspetta(Callable<Boolean> condizione) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.call()) return;
            Thread.sleep(20);
        }
        fail("risposta non arrivata; ultimo script: " + js() + ", ultimo toast: " + ShadowToast.getTextOfLatestToast());
    }
}
