// Stand-in for the CSJ SDK (obfuscated f3 name, as the adapter calls it): the ad slot and its builder.
package f3;

public class b_2 {
    public String codeId;
    public int adCount = 1;
    public int imageWidth;
    public int imageHeight;
    public v_2 loadType = v_2.LOAD;
    public int rewardAmount;
    public String rewardName;
    public String mediaExtra;
    public String userId;

    public static class b_3 {
        private final b_2 slot = new b_2();

        public b_3 g(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public b_3 b(int count) {
            slot.adCount = count;
            return this;
        }

        public b_3 l(int width, int height) {
            slot.imageWidth = width;
            slot.imageHeight = height;
            return this;
        }

        public b_3 d(v_2 type) {
            slot.loadType = type;
            return this;
        }

        public b_3 r(int amount) {
            slot.rewardAmount = amount;
            return this;
        }

        public b_3 s(String name) {
            slot.rewardName = name;
            return this;
        }

        public b_3 j(String extra) {
            slot.mediaExtra = extra;
            return this;
        }

        public b_3 v(String id) {
            slot.userId = id;
            return this;
        }

        public b_2 a() {
            return slot;
        }
    }
}
