package mm.technomation.mmtext;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MMButtonViewTest {
    @Test
    public void zawgyiTextIsShownAsUnicodeAndOtherTextStaysAsItIs() {
        MMButtonView button = new MMButtonView(RuntimeEnvironment.getApplication());
        button.setMyanmarText("ေရႊဂံုတိုင္");
        assertEquals("ရွှေဂုံတိုင်", button.getMyanmarText());
        button.setMyanmarText("ရွှေဂုံတိုင်");
        assertEquals("ရွှေဂုံတိုင်", button.getMyanmarText());
        button.setMyanmarText("Shwegondaing");
        assertEquals("Shwegondaing", button.getMyanmarText());
    }
}
