package com.selnolia.filter.csrf;

public class SplitResponseUtil {

        /**
         * Entries are regular expressions, and the bracket classes match either case of the
         * encoded hex digits.
         */
        private static String[] crlfs =  {
                // This is the real deal
                "\r\n",

                // And these are variations on it
                "%0[dD]%0[aA]",
                "\r%0[aA]",
                "%0[dD]\n",
        };

        public static String replaceAllCRLF(String input) {
                if (input == null)
                        return input;

                if (input.length() <= 0)
                        return input;

                // strip out crlf's, again until none is left, since a removal
                // can join the characters around it into a new pair

                String replacement = "";
                String previous;

                // For example, "\r\r\n\n" loses its inner pair on the first pass, leaving "\r\n",
                // which the next pass removes. Each pass can only shorten the input, so the loop
                // ends.
                do {
                        previous = input;
                        for (int i = 0; i < crlfs.length; i++) {
                                input = input.replaceAll(crlfs[i], replacement);
                        }
                } while (!input.equals(previous));

                return input;
        }

    	public SplitResponseUtil() {}
}
