package com.example.kit339.myapplication;

import org.junit.Assert;
import org.junit.Test;

/**
 * Example local unit test, which will execute on the development machine (host).
 */
public class ExampleUnitTest {
    /**
     * Checks only that the JUnit setup runs. It exercises no app code.
     */
    @Test
    public void addition_isCorrect() throws Exception {
        Assert.assertEquals(4, 2 + 2);
    }
}
