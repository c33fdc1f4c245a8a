package eltanor;

import static eltanor.Phone.SELECT;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;

/** What the tests share: a phone whose record stores start empty, and whose MIDlet is stopped afterwards. */
abstract class OnThePhone {
    @Rule
    public Timeout timeout = Timeout.seconds(60);
    Phone phone;

    @Before
    public void fresh() {
        Phone.wipe();
    }

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.close();
        }
    }

    /** a new game at the given level, with the threads stopped and a fixed random sequence. */
    Phone newGame(int level) throws Exception {
        phone = Phone.start().hold().frames(1);
        phone.set("random", new Random(7)).set("startLevel", level);
        return phone.press(SELECT).frames(1);
    }
}
