package app.kickoff.predictor;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The app's own Capacitor plugin, registered by MainActivity under the name NativeTools. */
@CapacitorPlugin(name = "NativeTools")
public class NativeToolsPlugin extends Plugin {}
