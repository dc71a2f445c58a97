/*
 * Loads key-value settings from the app's assets once and serves them through a single shared
 * instance. The environment name comes from the "env" key in configs/env.properties, defaulting to
 * "dev", and selects which configs/<env>.properties file init loads into the shared Properties.
 * Until init runs, every getter sees an empty Properties and returns its default or null. isDebug
 * reads the environment file again on each call and does not depend on init.
 */
package im.doit.pro.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class Config {






    /**
     * Key names looked up in the loaded properties file.
     */
    public static interface Names {

        public static final String SCOPE_PORT = "scope.port";

        public static final String IP_CHINA = "ip.china";
        public static final String IP_JAPAN = "ip.japan";

        public static final String API_CHINA = "api.china";
        public static final String API_JAPAN = "api.japan";


        public static final String SCOPE_CHINA = "scope.china";
        public static final String SCOPE_JAPAN = "scope.japan";
    }


    /**
     * Filled only by init; stays empty until init succeeds.
     */
    private Properties properties = new Properties();


    private static final String ENV_PATH = "configs/env.properties";


    private Config() {

    }

    /**
     * Created eagerly when the class loads, so getConfig never returns null.
     */
    private static Config config = new Config();

    public static Config getConfig() {
        return config;
    }

    public String getProperty(String key) {
        return this.properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return this.properties.getProperty(key, defaultValue);
    }

    public int getScopePort() {
        // Falls back to 443 when the key is absent; a non-numeric value makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(this.properties.getProperty(Names.SCOPE_PORT, "443"));
    }


    public String getChinaIPAddress() {
        return properties.getProperty(Names.IP_CHINA, null);
    }

    /**
     * Reads the ip.japan key.
     */
    public String getIntelIPAddress() {
        return properties.getProperty(Names.IP_JAPAN, null);
    }


    public boolean isDebug(Context isContext) {
        final AssetManager assetManager = isContext.getAssets();
        try {
            final String env = loadEnv(assetManager);
            // A missing env key counts as debug, because loadEnv defaults it to "dev".
            return "dev".equals(env) || "debug".equals(env);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    private AtomicBoolean inited = new AtomicBoolean(false);

    public void init(Context isContext) {

        // Only the first caller loads. The flag is set before loading, so if loading throws, later
        // calls do not retry and properties may stay empty.
        if (inited.compareAndSet(false, true)) {
            final AssetManager assetManager = isContext.getAssets();

            try {
                final String env = loadEnv(assetManager);
                final String configFileName = getConfigFileName(env);

                final InputStream isc = assetManager.open(configFileName);
                this.properties.load(isc);
                isc.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static String getConfigFileName(String env) {
        // For example, env "prod" gives "configs/prod.properties".
        return "configs/" + env + ".properties";
    }


    private static String loadEnv(AssetManager assetManager) throws IOException {
        final InputStream is = assetManager.open(ENV_PATH);
        final Properties properties = new Properties();
        properties.load(is);
        is.close();
        final String env = properties.getProperty("env", "dev");
        Log.d("Config", "env:" + env);
        return env;
    }

}
