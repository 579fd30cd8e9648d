// Stand-in for the CSJ SDK's init config and builder (obfuscated f3.r_2 / r_2.b_2).
package f3;

public class r_2 {
    public String appId;
    public String appName;
    public int theme;
    public boolean allowShowNotify;
    public boolean debug;
    public String data;
    public int[] directDownloadNetworkTypes;
    public boolean supportMultiProcess;
    public c0_2 customController;

    public static class b_2 {
        private final r_2 config = new r_2();

        public b_2 b(String appId) {
            config.appId = appId;
            return this;
        }

        public b_2 c(String appName) {
            config.appName = appName;
            return this;
        }

        public b_2 j(int theme) {
            config.theme = theme;
            return this;
        }

        public b_2 a(boolean allowShowNotify) {
            config.allowShowNotify = allowShowNotify;
            return this;
        }

        public b_2 g(boolean debug) {
            config.debug = debug;
            return this;
        }

        public b_2 f(String data) {
            config.data = data;
            return this;
        }

        public b_2 h(int... types) {
            config.directDownloadNetworkTypes = types;
            return this;
        }

        public b_2 i(boolean supportMultiProcess) {
            config.supportMultiProcess = supportMultiProcess;
            return this;
        }

        public b_2 e(c0_2 controller) {
            config.customController = controller;
            return this;
        }

        public r_2 d() {
            return config;
        }
    }
}
