/*
 * Builds an offer checkout intent for a GS1 DataBar code and checks that the screen shows the
 * barcode container. ZXing must decode the drawn bars back to the exact data string, parenthesised
 * application identifiers included.
 */
package com.brabera.beepngo.showatcheckout;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.protocol.Code;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfferShowAtCheckoutActivityTest {

    @Test
    public void databarCodeFallsBackToRegistryAndRenders() throws Exception {
        // Uses the same singleton reset as the card checkout tests so screens start from a fresh
        // state.
        StandInBackend.resetSingletons(CardShowAtCheckoutActivityTest.SINGLETONS);
        Code code = new Code();
        code.setType(Code.Type.barcode);
        code.setSymbology("GS1-Databar");
        code.setData("(01)98898765432106(3103)012233");
        Intent intent = new OfferShowAtCheckoutActivity.OfferShowAtCheckoutBuilder(RuntimeEnvironment.getApplication())
                .setCode(code).setTitle("Cereal 50c off").setItemId(7).build();

        OfferShowAtCheckoutActivity activity = Robolectric.buildActivity(OfferShowAtCheckoutActivity.class, intent).setup().get();

        View barcode = activity.findViewById(R.id.barcode_view);
        // The image container must be visible; a hidden one would mean the code was not rendered
        // as a barcode.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_barcode_container).getVisibility());
        // The decoded text is compared with the data given to setCode, character for character.
        assertEquals("(01)98898765432106(3103)012233", CardShowAtCheckoutActivityTest.readBarcode(barcode));
    }
}
