package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.stream.Collectors;

public class RegistrationTest extends AppTest {

    private String aaidsOf(String accountNo) {
        return service.uaf.keysOf(service.userOf(accountNo).id).stream().map(k -> k.aaid).sorted()
                .collect(Collectors.joining(" "));
    }

    @Test
    public void registersWithPin() {
        register(true);
        assertEquals("D409#0302 D409#0602", aaidsOf("12345678"));
    }

    @Test
    public void registersWithFingerprint() {
        register(false);
        assertEquals("D409#0102 D409#0602", aaidsOf("12345678"));
    }
}
