/*
 * Compares two strings char by char, skipping space chars and comparing digit runs by length
 * first, and returns only -1, 0 or 1. Bit 0x1000 of MainActivity.miscFlags remaps chars through
 * charTable and changes which chars count as digits; bit 0x100000 makes '/' sort first.
 */
package my.download;

public abstract class TextCompare {
    // 넘겨진 스트링들을 비교한다.
    public static int compareIgnoringSpaces(String a, String b) {
        // Because every space char is skipped, "a b" and "ab" compare equal; Character.isSpaceChar
        // does not match tab or newline. After compareDigitRuns finds two equal runs, the loop
        // steps through them char by char. A string that ends first reads as char 0 and sorts
        // first.
        int ia=0, ib=0;

        char cha = 0, chb = 0;
        for(;;) {
            cha = charAtOrNul(a, ia);
            chb = charAtOrNul(b, ib);
            
            // skip excessive white spaces
            while(Character.isSpaceChar(cha)) {
                ia++; cha = charAtOrNul(a, ia);
            }
            
            while(Character.isSpaceChar(chb)) {
                ib++; chb = charAtOrNul(b, ib);
            }
            
            // start comparing numbers
            if(isChunkChar(cha) && isChunkChar(chb)) {
                int subresult = compareDigitRuns(a.substring(ia), b.substring(ib));
                if(subresult != 0)
                    return subresult;
            }
            
            if(cha==0 && chb==0) {
                break;
            }
            
            // This test runs before the plain comparison, so '/' sorts even before the end of the
            // other string: "x/" vs "x" returns -1.
            if((MainActivity.miscFlags & 0x100000) != 0) {
                // '/' sorts before any other character
                if(cha=='/' && chb!='/')
                    return -1;
                if(cha!='/' && chb=='/')
                    return 1;

                if(cha < chb) {
                    return -1;
                } else if(cha > chb) {
                    return 1;
                }
            }
            else {
                if(cha < chb) {
                    return -1;
                } else if(cha > chb) {
                    return 1;
                }
            }

            ia ++;
            ib ++;
        }
        return 0;
    }
    /**
     * Returns 0 past the end of the string, which the callers treat as the end marker.
     */
    private static char charAtOrNul(String a, int i) {
        char c;
        if(i >= a.length()) c = 0;
        else {
            if((MainActivity.miscFlags & 0x1000) != 0) {
                // remap characters through charTable
                c = mappedCharAt(a, i);
            }
            else {
                c = rawCharAt(a, i);
            }
        }
        return c;
    }
    private static char rawCharAt(String a, int i) {
        return a.charAt(i);
    }
    /**
     * Chars from '0' to '~' are replaced by charTable[c - '0'], which has one entry for each of
     * those 79 chars; all other chars pass through unchanged.
     */
    private static char mappedCharAt(String a, int i) {
        char c = a.charAt(i);
        
        if(c < '0' || c > '~')
            return c;
        
        final char[] m = charTable;

        return m[c-'0'];
    }
    private static char[] charTable = {
        'A','B','C','D','E','F','G','H',
        'I','J','0','1','2','3','4','5',
        '6','K','L','M','N','O','P','Q',
        'R','S','T','U','V','W','X','Y',
        'Z','[','\\',']','^','_','`','a',
        'b','c','d','7','8','9',':',';',
        '<','e','f','g','h','i','j','k',
        'l','m','n','o','p','q','r','s',
        't','u','v','w','x','y','z','{',
        '|','}','~','=','>','?','@'
    };
    /**
     * Walks two runs in step and keeps the first differing char as the result; the run that ends
     * first is the smaller number, so "45" vs "123" gives -1, "129" vs "123" gives 1 and "7" vs
     * "007" gives -1.
     */
    private static int compareDigitRuns(String a, String b) {
        int ia=0, ib=0;
        int subresult = 0;
        for(;;) {
            char cha = charAtOrNul(a, ia);
            char chb = charAtOrNul(b, ib);
    
            // both runs ended together
            if(!isChunkChar(cha) && !isChunkChar(chb)) {
                return subresult;
            }
            // the first run is shorter
            if(!isChunkChar(cha)) {
                return -1;
            }
            
            // the second run is shorter
            if(!isChunkChar(chb)) {
                return 1;
            }
    
            if(cha<chb) {
                if(subresult == 0) subresult = -1;
            }
            else if(cha>chb) {
                if(subresult == 0) subresult = 1;
            }
            else if(cha==0 && chb==0) {
                return subresult;
            }
            ia++; ib++;
        }
    }
    /**
     * With flag 0x1000 set, chars strictly between '@' and 'K' count as digits and all other chars
     * below 128 do not; chars from 128 up, and every char when the flag is clear, go to
     * Character.isDigit.
     */
    private static boolean isChunkChar(char c)
    {
        if((MainActivity.miscFlags & 0x1000) != 0) {
            if(c > '@' && c < 'K') return true;
            if(c < 128) return false;
        }
        
        return Character.isDigit(c);
    }
}
