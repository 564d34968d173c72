/*
 * Menu callbacks whose behaviour depends on mode. Mode 0 serves MainFragment: it inflates
 * menu_main, titles the start item as start or stop from the fragment's state, and handles the
 * start and settings items. Any other mode hands each callback to the target cast to M_2, so the
 * target must be of that type or the cast throws ClassCastException.
 */
package app.voice.control;

import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.M_2;

import com.wo.voice2.R;
import com.wo.voice2.ui.MainFragment;

import f0.C_2;

public final class MenuHandler {

    public final Object target;
    public final int mode;

    public MenuHandler(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    public final void refreshMenu(Menu menu) {
        switch (mode) {
            case 0:
                break;
            default:
                ((M_2) target).p();
                break;
        }
    }

    private final void prepareMenu(Menu menu) {
    }

    public final void inflateMenu(Menu menu, MenuInflater menuInflater) {
        switch (mode) {
            case 0:
                menuInflater.inflate(R.menu.menu_main, menu);
                break;
            default:
                ((M_2) target).j();
                break;
        }
    }

    public final boolean onMenuItemSelected(MenuItem menuItem) {
        switch (mode) {
            case 0:
                final int itemId = menuItem.getItemId();
                MainFragment fragment = (MainFragment) target;
                boolean result = false;
                if (itemId == R.id.action_start) {
                    // State 0 starts; every other state resets, which matches the stop title set
                    // in updateMenuItems.
                    if(fragment.state == 0) {
                        fragment.startTransport();
                    }
                    else {
                        fragment.resetTransport();
                    }
                    result = true;
                } else if (itemId == R.id.action_settings) {
                    C_2 backStack = S1.a_2.l(fragment.P(), R.id.nav_host_fragment);
                    try {
                        backStack.l(R.id.action_MainFragment_to_SettingsFragment, null, null);
                    } catch (IllegalArgumentException e) {
                        Log.e("MainFragment", "Exception: " + e.getMessage());
                    }
                    result = true;
                }

                // False for every item other than start and settings.
                return result;
            default:
                return ((M_2) target).o();
        }
    }

    public final void updateMenuItems(Menu menu) {
        switch (mode) {
            case 0:
                // Relies on the menu containing action_start; findItem returns null otherwise and
                // the next call would throw.
                MenuItem startItem = menu.findItem(R.id.action_start);
                // State 0 shows Start with the play icon, since pressing then calls
                // startTransport; any other state shows Stop.
                if (((MainFragment) target).state == 0) {
                    startItem.setTitle(R.string.action_start);
                    startItem.setIcon(R.drawable.ic_play);
                } else {
                    startItem.setTitle(R.string.action_stop);
                    startItem.setIcon(R.drawable.ic_stop);
                }
                break;
            default:
                ((M_2) target).s();
                break;
        }
    }
}
