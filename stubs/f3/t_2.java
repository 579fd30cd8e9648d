// Stand-in for the CSJ SDK (obfuscated f3 name, as the adapter calls it): the dislike dialog's callback holder.
package f3;

public interface t_2 {
    interface a_2 {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
