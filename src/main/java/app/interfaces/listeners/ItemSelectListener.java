/*
 * MenuAdapter passes a menu item's id; DialogUtils passes a choice from 1 to 3.
 */
package app.interfaces.listeners;

/** Reports the id or choice of the item that was selected. */
public interface ItemSelectListener {
    void onItemSelected(int position);
}
