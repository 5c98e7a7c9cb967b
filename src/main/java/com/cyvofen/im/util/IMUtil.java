/*
 * Helpers on user ids: one conversation key for both participants, and a doctor or patient label
 * from an id's first letter.
 */
package com.cyvofen.im.util;

public class IMUtil {
    /**
     * One id for a conversation, whichever side sends: the two user ids in order, joined by "_".
     */
    public static String generateUniqueId(String a, String b) {
        // Ordered by compareTo, so p7 with d3 and d3 with p7 both give d3_p7.
        return a.compareTo(b) <= 0 ? a + "_" + b : b + "_" + a;
    }

    /**
     * Doctor ids start with "d" (either case); every other id is a patient's.
     */
    public static String getReceiverType(String receiverId) {
        return receiverId.toLowerCase().startsWith("d") ? "doctor" : "patient";
    }
}
