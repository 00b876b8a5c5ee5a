/*
 * Checks the permissions-disclaimer binding: inflate with and without a parent, and the error bind
 * raises when the OK button view is absent.
 */
package org.telbenor.vibratethetime.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telbenor.vibratethetime.R;

@RunWith(RobolectricTestRunner.class)
public class PermissionsDisclaimerBindingTest {

    private final LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());

    @Test
    public void inflateBindsTheOkButton() {
        PermissionsDisclaimerBinding binding = PermissionsDisclaimerBinding.inflate(inflater);
        // The okButton field must be the same view that a lookup by id finds in the inflated root.
        assertSame(binding.okButton, binding.getRoot().findViewById(R.id.okButton));

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // With attachToParent set to true, the inflated root becomes the parent's first child.
        PermissionsDisclaimerBinding attached = PermissionsDisclaimerBinding.inflate(inflater, parent, true);
        assertSame(attached.getRoot(), parent.getChildAt(0));
    }

    @Test
    public void bindWithoutTheButtonNamesIt() {
        // An empty LinearLayout has no okButton, so bind must throw a NullPointerException whose
        // message gives the full resource name of the missing view.
        NullPointerException missing = assertThrows(NullPointerException.class,
                () -> PermissionsDisclaimerBinding.bind(new LinearLayout(RuntimeEnvironment.getApplication())));
        assertEquals("Missing required view with ID: org.telbenor.vibratethetime:id/okButton", missing.getMessage());
    }
}
