/*
 * Checks that DeviceInfo.getPhoneNumber returns the line number set on the shadowed
 * TelephonyManager, and null for an empty line number.
 */
package jp.ralrerio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Test
	public void thePhoneNumberIsTheLineNumberAndNullWhenEmpty() {
		TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(telephony).setLine1Number("09012345678");
		assertEquals("09012345678", DeviceInfo.getPhoneNumber());

		// The same manager is reused, so the second assertion sees only the changed value.
		shadowOf(telephony).setLine1Number("");
		assertNull(DeviceInfo.getPhoneNumber());
	}
}
