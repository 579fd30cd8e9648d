// Stand-in for the CSJ SDK's dislike holder (obfuscated f3.t_2).
package f3;

public interface t_2 {
    interface a_2 {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
