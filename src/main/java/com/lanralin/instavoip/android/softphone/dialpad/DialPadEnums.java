package com.lanralin.instavoip.android.softphone.dialpad;

/**
 * The dial pad's keys. toString() gives the character a key types, "" for the keys that type
 * none.
 */
public enum DialPadEnums {
    BUTTON_0('0'),
    BUTTON_1('1'),
    BUTTON_2('2'),
    BUTTON_3('3'),
    BUTTON_4('4'),
    BUTTON_5('5'),
    BUTTON_6('6'),
    BUTTON_7('7'),
    BUTTON_8('8'),
    BUTTON_9('9'),
    BUTTON_STAR('*'),
    BUTTON_HASH('#'),
    BUTTON_BACK((char) 0),
    BUTTON_CALL((char) 0),
    BUTTON_CONTACTS((char) 0);

    private final char key;

    DialPadEnums(char key) {
        this.key = key;
    }

    public char getKey() {
        return key;
    }

    public boolean isDtmf() {
        return key != 0;
    }

    @Override
    public String toString() {
        return isDtmf() ? String.valueOf(key) : "";
    }
}
