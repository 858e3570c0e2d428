/* Stand-in for the maker's environment files (com.lanvebex.bbdenv): the connection settings of a server. */
package com.lanvebex.bbdenv;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Reads an environment file: a Java properties file whose keys are the {@link Env.Props} names
 * (for example {@code USER=...}) plus {@code PASSWORD}, kept in clear text in this stand-in.
 */
public final class BBD {

    private BBD() {
    }

    public static Env load(String path) throws BBDEnvUtils.BBDEnvException {
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            props.load(in);
        } catch (IOException e) {
            throw new BBDEnvUtils.BBDEnvException("Cannot read environment file " + path, e);
        }
        return new Env(path, props);
    }

    /** The settings of one environment file. */
    public static class Env {

        /** Named settings. */
        public enum Props {
            USER
        }

        private static final String PASSWORD = "PASSWORD";

        private final String path;
        private final Properties props;

        Env(String path, Properties props) {
            this.path = path;
            this.props = props;
        }

        public String getStrProp(Props prop) throws BBDEnvUtils.BBDEnvException {
            return get(prop.name());
        }

        public String getClearPwd() throws BBDEnvUtils.BBDEnvException {
            return get(PASSWORD);
        }

        private String get(String key) throws BBDEnvUtils.BBDEnvException {
            String value = props.getProperty(key);
            if (value == null) {
                throw new BBDEnvUtils.BBDEnvException("No " + key + " in environment file " + path);
            }
            return value;
        }
    }
}
