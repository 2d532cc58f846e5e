package com.wn.retail.jpos;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;

/**
 * Gives the names of JavaPOS constants for logging, e.g. 112 as error code gives "JPOS_E_TIMEOUT".
 * A value without a constant gives its number.
 */
public final class JposConstString {

    private JposConstString() {
    }

    public static String errorCode(JposException je) {
        return name(JposConst.class, "JPOS_E_", je.getErrorCode());
    }

    public static final class Scale {

        private Scale() {
        }

        /**
         * The extended code is named only for JPOS_E_EXTENDED, where it holds a JPOS_ESCAL_ value.
         */
        public static String errorCodeExtended(JposException je) {
            if (je.getErrorCode() != JposConst.JPOS_E_EXTENDED) {
                return String.valueOf(je.getErrorCodeExtended());
            }
            return name(ScaleConst.class, "JPOS_ESCAL_", je.getErrorCodeExtended());
        }

        public static String statusNotify(int statusNotify) {
            return name(ScaleConst.class, "SCAL_SN_", statusNotify);
        }

        public static String weightUnit(int weightUnit) {
            return name(ScaleConst.class, "SCAL_WU_", weightUnit);
        }
    }

    private static String name(Class<?> constants, String prefix, int value) {
        for (Field field : constants.getFields()) {
            try {
                if (field.getName().startsWith(prefix) && Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
                    && field.getInt(null) == value) {
                    return field.getName();
                }
            }
            catch (IllegalAccessException e) {
                // public constants only; not reached
            }
        }
        return String.valueOf(value);
    }
}
