// Stand-in for the CSJ SDK's ad slot and its builder (obfuscated f3.b_2 / b_2.b_3).
package f3;

public class b_2 {
    public final String codeId;
    public final int adCount;
    public final int width;
    public final int height;
    public final v_2 loadType;
    public final int rewardAmount;
    public final String rewardName;
    public final String mediaExtra;
    public final String userId;

    b_2(b_3 b) {
        codeId = b.codeId;
        adCount = b.adCount;
        width = b.width;
        height = b.height;
        loadType = b.loadType;
        rewardAmount = b.rewardAmount;
        rewardName = b.rewardName;
        mediaExtra = b.mediaExtra;
        userId = b.userId;
    }

    public static class b_3 {
        private String codeId;
        private int adCount = 1;
        private int width;
        private int height;
        private v_2 loadType = v_2.LOAD;
        private int rewardAmount;
        private String rewardName;
        private String mediaExtra;
        private String userId;

        public b_3 g(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public b_3 b(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public b_3 l(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public b_3 d(v_2 loadType) {
            this.loadType = loadType;
            return this;
        }

        public b_3 r(int rewardAmount) {
            this.rewardAmount = rewardAmount;
            return this;
        }

        public b_3 s(String rewardName) {
            this.rewardName = rewardName;
            return this;
        }

        public b_3 j(String mediaExtra) {
            this.mediaExtra = mediaExtra;
            return this;
        }

        public b_3 v(String userId) {
            this.userId = userId;
            return this;
        }

        public b_2 a() {
            return new b_2(this);
        }
    }
}
