package cz.selratro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's start: the Capacitor bridge activity, with the app's own plugins registered before
 * the bridge is created.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(IminPrinterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
