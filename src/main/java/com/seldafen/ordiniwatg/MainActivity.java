/*
 * Hosts a web dashboard in a WebView and gives it a JavaScript bridge named AndroidApp. Through
 * the bridge the page can list bonded Bluetooth devices, scan the local Wi-Fi /24 subnet for hosts
 * that accept connections on port 9100, and print plain-text receipts. Slow work runs on a shared
 * four-thread executor. Each result goes back to the page on the main thread through a call to a
 * global JavaScript function, riceviRisultatiBT or riceviRisultatiLAN. Both print entry points
 * build the receipt text and pass it to one sender, which opens a TCP or RFCOMM socket, writes the
 * text once per copy between reset and cut commands, and reports the outcome in a toast.
 */
package com.seldafen.ordiniwatg;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private WebView myWebView;
    /**
     * Shared by the LAN scan and both print tasks. At most four run at once and the rest wait in
     * the queue. After the shutdown in onDestroy, new tasks are refused.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when connecting to a
     * Bluetooth printer.
     */
    private static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        myWebView = findViewById(R.id.webview);
        WebSettings webSettings = myWebView.getSettings();
        // JavaScript must be enabled for the page to call the AndroidApp bridge at all.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Registered before loadUrl so the object is present on the first page; page scripts reach
        // it as window.AndroidApp.
        myWebView.addJavascriptInterface(new WebAppInterface(this), "AndroidApp");
        // A plain WebViewClient keeps link navigation inside this WebView rather than opening an
        // external browser.
        myWebView.setWebViewClient(new WebViewClient());

        myWebView.loadUrl("https://www.shop-panel.example/admin_dashboard.php");

        // Tasto Back: torna indietro nella WebView finché possibile, poi comportamento predefinito
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (myWebView.canGoBack()) {
                    myWebView.goBack();
                } else {
                    // The callback disables itself so the dispatcher skips it and runs the default
                    // back action. It then re-enables itself so the next press goes to WebView
                    // history again.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onDestroy() { executor.shutdown(); super.onDestroy(); }

    /**
     * Its public methods are called by page JavaScript on the WebView's bridge thread, not the UI
     * thread, so every toast and evaluateJavascript call is posted to the main looper.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) { mContext = c; }

        @JavascriptInterface
        public void getPairedBluetoothDevices() {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            JSONArray jsonArray = new JSONArray();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                for (BluetoothDevice device : pairedDevices) {
                    // A device whose entry fails to build is skipped, and the remaining devices
                    // are still reported.
                    try { JSONObject obj = new JSONObject(); obj.put("name", device.getName()); obj.put("mac", device.getAddress()); jsonArray.put(obj); } catch (Exception e) { e.printStackTrace(); }
                }
            } else { new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext, "Accendi il Bluetooth sul tablet!", Toast.LENGTH_LONG).show()); }
            String jsonResponse = jsonArray.toString();
            // Il JSON viene passato come stringa JS correttamente quotata (i nomi dei dispositivi possono contenere apici)
            new Handler(Looper.getMainLooper()).post(() -> myWebView.evaluateJavascript("riceviRisultatiBT(" + JSONObject.quote(jsonResponse) + ")", null));
        }

        @JavascriptInterface
        public void searchLanPrinters() {
            executor.execute(() -> {
                JSONArray jsonArray = new JSONArray();
                try {
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ipInt = wifiInfo.getIpAddress();
                    // A value of 0 means there is no Wi-Fi address, so the scan is skipped and the
                    // page receives "[]".
                    if (ipInt != 0) {
                        // Scansione della sottorete /24 sulla porta RAW 9100
                        String ipBase = (ipInt & 0xFF) + "." + ((ipInt >> 8) & 0xFF) + "." + ((ipInt >> 16) & 0xFF) + ".";
                        // Hosts 1 to 254 are tried one after another, so .0 and .255 are never
                        // probed. With a 50 ms timeout each, a sweep where no host answers takes
                        // about 12.7 seconds.
                        for (int i = 1; i < 255; i++) {
                            String targetIp = ipBase + i;
                            try {
                                Socket socket = new Socket();
                                // A host is listed if it completes the TCP handshake within 50 ms.
                                // Refusals and timeouts land in the empty catch, and that host is
                                // left out.
                                socket.connect(new InetSocketAddress(targetIp, 9100), 50);
                                socket.close();
                                jsonArray.put(targetIp);
                            } catch (Exception ignored) {}
                        }
                    }
                } catch (Exception e) { e.printStackTrace(); }
                String jsonResponse = jsonArray.toString();
                // The array holds only dotted IP strings built from integers, so it is placed
                // inside single quotes unchanged.
                new Handler(Looper.getMainLooper()).post(() -> myWebView.evaluateJavascript("riceviRisultatiLAN('" + jsonResponse + "')", null));
            });
        }

        @JavascriptInterface
        public void printTest(String tipo, String indirizzo) {
            // tipo and indirizzo go unchanged to the sender, where tipo selects "ip" or
            // "bluetooth" and indirizzo is the host or the MAC.
            executor.execute(() -> {
                StringBuilder sb = new StringBuilder();
                sb.append("\n      ORDINI WA TG\n");
                sb.append("--------------------------------\n");
                sb.append("      TEST DI STAMPA\n");
                sb.append("--------------------------------\n");
                sb.append("Stato: FUNZIONANTE\n");
                sb.append("Tipo: ").append(tipo.toUpperCase()).append("\n");
                sb.append("Indirizzo: ").append(indirizzo).append("\n");
                sb.append("--------------------------------\n");
                sb.append("\n\n\n\n\n");
                inviaFisicamenteAStampante(tipo, indirizzo, sb.toString(), 1);
            });
        }

        @JavascriptInterface
        public void printOrder(String jsonDati) {
            // A missing required key or a wrong type throws inside this try, so nothing is printed
            // and the message appears in a toast.
            executor.execute(() -> {
                try {
                    // Expects ordine, stampante and ora_stampa at the top level. stampante
                    // supplies tipo_collegamento, indirizzo_ip and copie_stampa, so a Bluetooth
                    // printer's MAC also comes from indirizzo_ip.
                    JSONObject data = new JSONObject(jsonDati);
                    JSONObject ord = data.getJSONObject("ordine");
                    JSONObject stp = data.getJSONObject("stampante");
                    String oraStampa = data.getString("ora_stampa");
                    String tipo = stp.getString("tipo_collegamento");
                    String indirizzo = stp.getString("indirizzo_ip");
                    int copie = stp.getInt("copie_stampa");

                    StringBuilder sb = new StringBuilder();
                    sb.append("      ").append(ord.getString("nome_locale").toUpperCase()).append("\n");
                    sb.append("--------------------------------\n");
                    sb.append("ORDINE #").append(ord.getString("numero_ordine_giornaliero")).append("\n");
                    sb.append("Data: ").append(oraStampa).append("\n");
                    sb.append("CONSEGNA ORE: ").append(ord.getString("orario_richiesto")).append("\n");
                    sb.append("--------------------------------\n");
                    sb.append("CLIENTE: ").append(ord.getString("nome_cliente")).append("\n");
                    sb.append("TEL: ").append(ord.getString("telefono_whatsapp")).append("\n");
                    // Only the exact value "domicilio" prints the address block; any other value
                    // prints the pickup line.
                    if(ord.getString("tipo_consegna").equals("domicilio")) {
                        sb.append("VIA: ").append(ord.getString("via_cliente")).append(" ");
                        // Optional fields are printed only when present, not JSON null, and not
                        // empty.
                        if(!ord.isNull("civico") && !ord.getString("civico").isEmpty()) sb.append(ord.getString("civico"));
                        sb.append("\n");
                        if(!ord.isNull("citofono") && !ord.getString("citofono").isEmpty()) sb.append("CIT: ").append(ord.getString("citofono")).append("\n");
                        if(!ord.isNull("note_consegna") && !ord.getString("note_consegna").isEmpty()) sb.append("NOTE: ").append(ord.getString("note_consegna")).append("\n");
                    } else { sb.append("*** RITIRO / CONSUMO SUL POSTO ***\n"); }
                    sb.append("--------------------------------\n");
                    JSONArray prods = ord.getJSONArray("prodotti");
                    for (int j = 0; j < prods.length(); j++) {
                        JSONObject p = prods.getJSONObject(j);
                        // The name is left-aligned and padded to 16 characters but never cut. For
                        // quantita 2, nome "Pizza" and prezzo_unitario "7.50" the line is "2x
                        // Pizza            EUR 7.50"; a longer name pushes the price to the right.
                        String riga = String.format("%dx %-16s EUR %s", p.getInt("quantita"), p.getString("nome"), p.getString("prezzo_unitario"));
                        sb.append(riga).append("\n");
                    }
                    sb.append("--------------------------------\n");
                    sb.append("TOTALE:              EUR ").append(ord.getString("totale")).append("\n");
                    sb.append("--------------------------------\n");
                    sb.append("      Grazie per l'ordine!\n\n\n\n\n\n");
                    inviaFisicamenteAStampante(tipo, indirizzo, sb.toString(), copie);
                } catch (Exception e) { e.printStackTrace(); new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext, "Errore generazione scontrino: " + e.getMessage(), Toast.LENGTH_LONG).show()); }
            });
        }

        /**
         * Opens one connection, sends every copy over it, and closes everything in finally. A tipo
         * other than "ip" or "bluetooth" leaves out null, so nothing is sent and no toast appears.
         * A connect or write error ends the loop and shows its message.
         */
        private void inviaFisicamenteAStampante(String tipo, String indirizzo, String testoDaStampare, int copie) {
            OutputStream out = null; Socket tcpSocket = null; BluetoothSocket btSocket = null;
            try {
                // Connects to port 9100 with a 2-second connect timeout.
                if ("ip".equals(tipo)) { tcpSocket = new Socket(); tcpSocket.connect(new InetSocketAddress(indirizzo, 9100), 2000); out = tcpSocket.getOutputStream(); }
                else if ("bluetooth".equals(tipo)) {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // getRemoteDevice rejects a malformed MAC string with an exception, which ends
                    // up in the error toast.
                    BluetoothDevice device = adapter.getRemoteDevice(indirizzo);
                    btSocket = device.createRfcommSocketToServiceRecord(BT_UUID);
                    // connect blocks this executor thread until the RFCOMM link is up or fails.
                    btSocket.connect();
                    out = btSocket.getOutputStream();
                }
                if (out != null) {
                    // ESC @ : inizializza la stampante
                    byte[] INIT = {0x1B, 0x40};
                    // GS V A 0 : taglio della carta
                    byte[] CUT = {0x1D, 0x56, 0x41, 0x00};
                    // Each copy is written as reset, text, cut. For copie 3 there are two
                    // one-second pauses and none after the last copy. copie 0 or below sends
                    // nothing but still shows the completion toast.
                    for (int i = 0; i < copie; i++) {
                        // getBytes uses the platform default charset, so accented characters are
                        // sent in that encoding.
                        out.write(INIT); out.write(testoDaStampare.getBytes()); out.write(CUT); out.flush();
                        if (i < copie - 1) { Thread.sleep(1000); }
                    }
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext, "Stampa completata (" + copie + " copie)", Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) { new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext, "Errore stampante: " + e.getMessage(), Toast.LENGTH_LONG).show()); }
            finally { try { if (out != null) out.close(); if (tcpSocket != null) tcpSocket.close(); if (btSocket != null) btSocket.close(); } catch (Exception e) { e.printStackTrace(); } }
        }
    }
}
