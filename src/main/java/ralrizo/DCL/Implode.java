/*
 * Compresses a byte stream with a sliding dictionary. Input is read in blocks of 4096 bytes behind
 * a history of up to DictSize earlier bytes, and each position is written either as a literal code
 * or as a length and a distance back to an earlier copy. Bits are packed low bit first into a
 * 2048-byte output buffer. implode builds the code tables in one CmpData object that every helper
 * shares, then compress repeats a cycle of reading, sorting positions by a two-byte hash,
 * searching with FindRep and writing through outputBits and flushBuf. The output begins with two
 * header bytes and ends with code 773, and run records an error number instead of throwing.
 */
package ralrizo.DCL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compression routines.
 *
 */
class Implode implements Runnable {
    
    /**
     * Error stays 0 unless a constructor or run records 1 (dictionary size), 2 (mode) or 4 (failed I/O).
     */
    private OutputStream ostrm;
    private InputStream istrm;
    private int Error;
    /**
     * Codes.ASCII or Codes.BINARY; selects the literal code table and is written as the first
     * header byte.
     */
    private int Mode;
    /**
     * One of 1024, 2048 or 4096; limits how far back a match may start and sets how many low
     * distance bits are written raw.
     */
    private int DictSize;
    private String Version =
        "@(#)RALRIZO Data Compression Library\n" +
        "@(#)Copyright 1989-1998 RALRIZO Inc. All Rights reserved\n" +
        "@(#)Patent No. 5,051,745\n" +
        "@(#)RALRIZO Data Compression Library Reg. U.S. Pat. and Tm. Off.\n" +
        "@(#)Version 1.0 BETA";
    
    /**
     * Create an Implode object with the default mode (ASCII) and dictionary size (4096).
     * 
     * @param in
     * @param out
     */
    public Implode(InputStream in, OutputStream out ){
        istrm = in;
        ostrm = out;
        Error = 0;
        Mode = Codes.ASCII;
        DictSize = 4096;
    }
    
    /**
     * Create an Implode object.
     * 
     * @param in
     * @param out
     * @param type
     * @param dsize
     * @throws ralrizo.DCL.InvalidModeException
     * @throws ralrizo.DCL.InvalidDictionarySizeException
     */
    public Implode(InputStream in, OutputStream out, int type, int dsize) throws InvalidModeException, InvalidDictionarySizeException{
        istrm = in;
        ostrm = out;
        Error = 0;
        // Mode is checked before the size, so a call with both values invalid throws
        // InvalidModeException and leaves Error at 2.
        switch(type){
            case Codes.BINARY:
            case Codes.ASCII:
                Mode = type;
                break;
            default:
                setError(2);    // invalid mode
                throw new InvalidModeException(type);
        }
        switch(dsize){
            case 1024: case 2048: case 4096:
                DictSize = dsize;
                break;
            default:
                setError(1);    // invalid dictionary size
                throw new InvalidDictionarySizeException(dsize);
        }                        
    }
    
    /**
     * Sets the error status
     * 
     * @param error
     */
    private final void setError(int error){
        Error = error;
    }
    
    /**
     * Returns the error status
     *
     * @return int, the error status.
     */
    public final int getError(){
        return Error;
    }

    /**
     * Compress the InputStream to the OutputStream.
     */
    public void run(){
        try{
            // A normal finish closes the input. The output is closed after any end, with the error
            // recorded first, so a reader of the output sees its end; a failed read or write gives 4.
            implode();
            istrm.close();
        }catch(Exception e){
            // Any other Exception, including a runtime one, also ends as 4.
            if (e instanceof InvalidDictionarySizeException)
                setError(1);
            else if(e instanceof InvalidModeException)
            setError(2);            
            else
                setError(4);
        }        
        try{
            ostrm.close();
        }catch(IOException e){
        }
    }
    
    /**
     * Gets amount of data requested from the InputStream.
     * 
     * @param buf
     * @param off
     * @param len
     * @return int, the amount of data recieved from the InputStream.
     * @throws IOException
     */
    private final int read(byte[] buf, int off, int len) throws IOException{
        int i = istrm.read(buf, off, len);
        // Maps both end of stream (-1) and a zero count to 0, so compress treats either as the end
        // of input.
        return i<=0?0:i;
    }
    
    /**
     * Compress
     */
    private final int implode() throws InvalidModeException, InvalidDictionarySizeException, IOException{
        // Holds the code tables, input buffer, sort arrays and output buffer; every helper below
        // reads or updates this same object.
        CmpData Cmp = new CmpData();
        int        k;
        byte    chBitsA =  0;
        byte    chBitsB =  0;
        char    nPrefixCode =  0;
        int       nCodeInd =  0;            // current code index
        int       nLenCodeInd =  0;            // current length code index
        int       nLenCnt =  0;

        Cmp.dictSize = DictSize;
        Cmp.mode = Mode;

        // The case labels fall through: 4096 gives 6 bits and mask 0x3F, 2048 gives 5 and 0x1F,
        // and 1024 keeps 4 and 0x0F.
        Cmp.extDistBits =  4;
        Cmp.extDistMask = 0x0F;
        switch(Cmp.dictSize){
            case 4096:
                Cmp.extDistBits++;
                Cmp.extDistMask |= 0x20;
            case 2048:
                Cmp.extDistBits++;
                Cmp.extDistMask |= 0x10;
            case 1024:
                break;
            default:
                throw new InvalidDictionarySizeException(Cmp.dictSize);
        }

        k =  0;
        switch( Cmp.mode ) {
            case Codes.BINARY:
                for( ; k < 256; k++ ){
                    Cmp.litBits[k] =  8 + 1;
                    Cmp.litCode[k] =  (char)( k << 1 );
                }
                break;
            case Codes.ASCII:
                for( ; k < 256; k++ ){
                    Cmp.litBits[k] = (byte)( Codes.chBitsAsc[k] + 1 );
                    Cmp.litCode[k] = (char)( Codes.chCodeAsc[k] << 1 );
                }
                break;
            default:
                throw new InvalidModeException(Cmp.mode);
        }

        // k is 256 here, so the length entries follow the literals and length len sits at index
        // len + 0x100 - 2, putting length 2 at 256.
        nCodeInd = 0;
        do{
            nLenCnt = 1 << Codes.exLenBits[nCodeInd];
            chBitsA =  (byte)( Codes.lenBits[nCodeInd] + Codes.exLenBits[nCodeInd] + 1 );
            chBitsB =  (byte)( Codes.lenBits[nCodeInd] + 1 );
            nPrefixCode = (char)( Codes.lenCode[nCodeInd] << 1 );

            // Each of the 16 length codes gets 2^exLenBits consecutive entries; the entry number
            // is stored as extra bits above the prefix code and the flag bit. For example, with
            // one extra bit a code yields two entries, ending in 0 and 1 at bit lenBits + 1.
            for( nLenCodeInd =  0; nLenCodeInd < nLenCnt; nLenCodeInd++ ){
                Cmp.litBits[k] = chBitsA;
                Cmp.litCode[k++] = (char)( (nLenCodeInd << chBitsB) | nPrefixCode | (1) );
            }
        }while( ++nCodeInd < 16 );

        System.arraycopy(Codes.distCode, 0, Cmp.distCode, 0, Codes.distCode.length);
        System.arraycopy(Codes.distBits, 0, Cmp.distBits, 0, Codes.distBits.length);

        compress( Cmp );

        return 0;
    }
                                //      Compression
    private final void compress( CmpData Cmp ) throws IOException{
        // The first DictSize + 516 bytes of the buffer hold history plus carried-over lookahead,
        // so new input is always placed from here on.
        int             curInd = Cmp.dictSize + 516;
        int             limInd = 0;
        int             request = 0;
        int             inCnt = 0;
        int             i = 0;
        int             pass = 0;                                
        int             len = 0, savd;
        int             savl, ind;
        boolean         SkipFindRep;
        boolean            cmpEnd =  false;

                                // Init out buffer
        Cmp.outBuf[0] = (byte)Cmp.mode;
        Cmp.outBuf[1] = (byte)Cmp.extDistBits;
        Cmp.outPtr =  2;
        // outputBits ORs bits into the current byte, so the buffer must start at zero.
        lMemSet( Cmp, 2, (byte)0, 2048 );
        Cmp.outPos =  0;
      
                                //    Compress loop
		do{
		//    Read input buffer
		request = 4096;
                inCnt =  0;
                    do{
                        // Reads append until 4096 bytes are gathered or the input ends, so only
                        // the last block can be short.
                        if( (i = read(Cmp.buffer, Cmp.dictSize + 516 + inCnt, request)) <= 0 ){
                            // No byte was ever read, so the output is only the two header bytes
                            // plus the end code.
                            if( inCnt == 0 && pass == 0 ){  //  trap zero-length files
                                // 773 is the end-of-stream code
                                outputBits( Cmp, Cmp.litBits[773], Cmp.litCode[773] );
                                if( Cmp.outPos != 0 )
                                    (Cmp.outPtr)++;
                                ostrm.write(Cmp.outBuf, 0, Cmp.outPtr);
                                return;
                            }
                            // A partial last block is still compressed below before the loop ends.
                            cmpEnd =  true;
                            break;
                        }
                        inCnt +=  i;
                        request -= i;
                    }while( request != 0 );

                // Before the end of input, the last 516 bytes read stay unprocessed as lookahead
                // for matches up to 516 long and are carried into the next block. On the last
                // block limInd is the true end of the data.
                limInd = Cmp.dictSize + inCnt;
                if( (cmpEnd) ){
                    limInd += 516;
                }
        //    Sort dictionary items
                switch( pass ) {
                    // The sort covers positions from about DictSize before curInd up to limInd
                    // inclusive, so FindRep sees every reachable earlier position and the start
                    // itself.
                    case 0:
                        sortBuffer( Cmp, (char)curInd, (char)(limInd + 1) );
                        pass++;
                        if( Cmp.dictSize != 4096 )
                            pass++;
                        break;
                    case 1:
                        // Only a 4096 dictionary reaches this case. After the first shift its
                        // earliest input sits at index 516, so the sort begins 516 later. Smaller
                        // dictionaries skip this pass because their shifted first input already
                        // falls below index 0.
                        sortBuffer( Cmp, (char)(curInd - Cmp.dictSize + 516), (char)(limInd + 1) );
                        pass++;
                        break;
                    default:
                        sortBuffer( Cmp, (char)(curInd - Cmp.dictSize), (char)(limInd + 1) );
                        break;
                }
        //    Compression loop
                SkipFindRep =  false;
                // curInd may pass limInd by part of a match; the excess carries into the next
                // block after the shift.
                while( curInd < limInd ){
        //    Find repetition
                    if( !SkipFindRep )
                        len = FindRep( Cmp, curInd );
                    SkipFindRep =  false;

                    if( len == 0 || (len == 2 && Cmp.distance >= 0x100) ){
                                // output "curInd" character
                        ind = Cmp.buffer[curInd] & 0xFF;
                        outputBits( Cmp, Cmp.litBits[ind], Cmp.litCode[ind] );
                        curInd++;
                        continue;
                    }
        //    Is near the end of data?
                    if( cmpEnd && curInd + len > limInd ){    // near end
                        // On the last block a match may run past the real data, so it is cut to
                        // the bytes that remain.
                        len = limInd - curInd;
                        if( len < 2 || (len == 2 && Cmp.distance >= 0x100) ){
                        // output "curInd" character
                            ind = Cmp.buffer[curInd] & 0xFF;
                            outputBits( Cmp, Cmp.litBits[ind], Cmp.litCode[ind] );
                            curInd++;
                            continue;
                        }
                    }
                    else{ //  Verify if better repeat at next pos?
                        // Lazy matching: a short match is checked against the match one byte later
                        // before it is committed.
                        if( len < 8 && curInd + 1 < limInd ){
                            savd = Cmp.distance;
                            savl = len;
                            len = FindRep( Cmp, curInd + 1 );
                            // For example, a length 3 at stored distance 200 followed by a length
                            // 4 emits a literal, because 4 > 3 and 200 > 0x80. SkipFindRep then
                            // reuses len and distance from the second search.
                            if( len > savl && (len > savl + 1 || savd > 0x80 /* 128 */ ) ){
                                // output "curInd" character
                                ind = Cmp.buffer[curInd] & 0xFF;
                                outputBits( Cmp, Cmp.litBits[ind], Cmp.litCode[ind] );
                                curInd++;
                                SkipFindRep =  true;
                                continue;
                            }
                            else{
                                // Restores the first match, since the second FindRep call
                                // overwrote Cmp.distance.
                                len = savl;
                                Cmp.distance = savd;
                            }
                        }
                    }

                    // Length code first, then the distance code's high part, then its raw low
                    // bits.
                    outputBits( Cmp, Cmp.litBits[len + 0x100 - 2], Cmp.litCode[len + 0x100 - 2] );
                    if( len == 2 ){  // 2 chars repetition
                        outputBits( Cmp, Cmp.distBits[Cmp.distance >> 2], Cmp.distCode[Cmp.distance >> 2] );
                        outputBits( Cmp, 2, Cmp.distance & 3 );
                    }
                    else{
                        // For example, with 4096, stored distance 1000 writes distCode[1000 >> 6 =
                        // 15] and then 6 raw bits holding 1000 & 63 = 40.
                        outputBits( Cmp, Cmp.distBits[Cmp.distance >> Cmp.extDistBits], Cmp.distCode[Cmp.distance >> Cmp.extDistBits] );
                        outputBits( Cmp, Cmp.extDistBits, Cmp.distance & Cmp.extDistMask );
                    }

                    curInd += len;
                }

                if( !cmpEnd ){    // Is not end, comp. -> input buffer
                    // Moves the last DictSize + 516 bytes to the front as the next history and
                    // lookahead; curInd moves down by the same 4096.
                    System.arraycopy(Cmp.buffer, 4096, Cmp.buffer, 0, Cmp.dictSize + 516);
                    curInd -= 4096;
                }
            }while ( !cmpEnd );

            // 773 is the end-of-stream code
            outputBits( Cmp, Cmp.litBits[773], Cmp.litCode[773] );
            // A partly filled last byte is counted so it is written too.
            if( Cmp.outPos != 0 )
                (Cmp.outPtr)++;
            ostrm.write(Cmp.outBuf, 0, Cmp.outPtr);
    }

    private final int hash( CmpData Cmp, int index ){
        // Ranges 0 to 255*9 = 2295, within the 256 * 9 slots sortBuffer clears. Two positions with
        // the same hash and the same first byte also share the second byte.
        return 4 * (Cmp.buffer[index] & 0xFF) +  5 * (Cmp.buffer[index + 1]& 0xFF);
    }

    /**
     * Returns 0 or a length of 2 to 516 for the longest earlier copy of the bytes at start. It
     * sets Cmp.distance to start minus the copy's position minus 1, so a copy 3 bytes back gives
     * 2. It relies on sortBuffer having grouped positions by hash in ascending order.
     */
    private final int FindRep( CmpData Cmp, int start ) {
        int        len, repLen;
        int         curInd, ptr, pat, limInd;
        int         ind;
        int         i1, j1, j2, maxPtr;
        boolean     DoKMP = false;

        ind = hash( Cmp, start );

        // index[ind] is the first entry of this hash's bucket; entries too far back are skipped
        // and the advanced start is saved, so later calls with larger start skip them at once.
        curInd = Cmp.index[ind];
        limInd = start - Cmp.dictSize + 1;
        if( limInd > Cmp.sortBuf[curInd] ){
            do{
                curInd++;
            }while( limInd > Cmp.sortBuf[curInd] );
            Cmp.index[ind] = (char)curInd;
        }

        // Only candidates at least two bytes before start are tried. start itself lies in the
        // bucket, which ends the scan before it leaves the bucket.
        limInd = start - 1;
        ptr = Cmp.sortBuf[curInd];
        if( ptr >= limInd )
            return 0;
        else {
            len = 1;
            pat = start;
            do{
        //    Fast test of the last character for possible new size
                if( Cmp.buffer[ptr + len - 1] == Cmp.buffer[pat + len - 1] ){
                    // Equal hash and equal first byte imply an equal second byte, so the compare
                    // resumes at the third byte with repLen 2.
                    if( Cmp.buffer[ptr + 0] == Cmp.buffer[pat] ){
        //    two characters are coincided
                        ptr++;
                        pat++;
                        repLen = 2;
                        while( Cmp.buffer[++ptr] == Cmp.buffer[++pat] ){
                            if( (++repLen) >= 516 ){
                                break;
                            }
                        }
                        pat = start;
                        if( repLen >= len ) {
                            // With ">=", an equal length from a later, nearer candidate replaces
                            // the earlier one, so ties keep the smaller distance.
                            Cmp.distance = pat - ptr + repLen - 1;
        //    new size is better current repeat
                            len = repLen;
                            // Beyond 10 bytes the plain scan stops and the remaining candidates
                            // are searched with a failure table. A full 516 cannot grow, so it
                            // returns at once.
                            if( len > 10 ) {
                                if( len == 516 ){
                                    Cmp.distance--;
                                    return len;
                                }
                                else{
                                    DoKMP =  true;
                                    break; // outer while
                                }
                            }
                        }
                    }
                }
                ptr = Cmp.sortBuf[++curInd];
            }while( ptr < limInd );

            if( !DoKMP ){
        //    If best repeat length is zero, then return zero
        //    else return repeated segment position and length
                return( (len < 2) ? 0 : len );
            }

            // No further candidate lies below the limit, so the length found so far stands.
            ptr = Cmp.sortBuf[curInd + 1];
            if( ptr >= limInd )
                return len;
            else{
        //    Build the failure table of the best repeat
                i1 = 1;
                Cmp.next[1] = 0;
                j2 = 0;
                Cmp.next[0] = -1;
                do{
                    if( Cmp.buffer[pat + i1] == Cmp.buffer[pat + j2] ){
                        Cmp.next[++i1] = ++j2;
                        continue;
                    }
                    j2 = Cmp.next[j2];
                    if( j2 == -1 ){
                        Cmp.next[++i1] = ++j2;
                    }
                }while( i1 < len );
        //    Continue with the following sorted positions
                j1 = len;
                // ptr marks the byte just past the text already matched in the current best
                // candidate.
                ptr = Cmp.sortBuf[curInd] + len;
                while( true ){
            //    Get next sorted and its length
                    j1 = Cmp.next[j1];
                    if( j1 == -1 )
                        j1 = 0;
                    do{
                        // Skips candidates that start too early to line up with ptr after the
                        // shift.
                        maxPtr = Cmp.sortBuf[++curInd];
                        if( maxPtr >= limInd )
                            return len;
                    }while( maxPtr + j1 < ptr );
                    // The byte at len - 2 must agree for a candidate to reach len. When it does
                    // not, candidates are skipped until it and the first byte agree, and the
                    // compare restarts at j1 = 2.
                    if( Cmp.buffer[maxPtr + len - 2] != Cmp.buffer[pat + len - 2] ){
                        do{
                            maxPtr = Cmp.sortBuf[++curInd];
                            if( maxPtr >= limInd )
                                return len;
                        }while( Cmp.buffer[maxPtr + len - 2] != Cmp.buffer[pat + len - 2]
                                || Cmp.buffer[maxPtr] != Cmp.buffer[pat] );
                        j1 = 2;
                        ptr = maxPtr + j1;
                    }
                    else if( maxPtr + j1 != ptr ){
                        // A candidate not aligned with ptr starts its compare from its first byte.
                        j1 = 0;
                        ptr = maxPtr;
                    }
        //    Restart from "break" point
                    while( Cmp.buffer[ptr] == Cmp.buffer[pat + j1] ){
                        // Stops at 516, the longest length the code handles.
                        if( (++j1) >= 516 ) break;
                        ptr++;
                    }
                    if( j1 >= len ){
                        // Set on ties as well, so the nearer candidate's distance wins.
                        Cmp.distance = start - maxPtr - 1;
            //    New size is lager
                        if( j1 > len ){
                            if( j1 == 516 )
                                return j1;
                            len = j1;
                            // Extends the failure table from i1 up to the new len before the
                            // search goes on.
                            do{
                                if( Cmp.buffer[pat + i1] == Cmp.buffer[pat + j2] ){
                                    Cmp.next[++i1] = ++j2;
                                    continue;
                                }
                                j2 = Cmp.next[j2];
                                if( j2 == -1 ){
                                    Cmp.next[++i1] = ++j2;
                                }
                            }while( i1 < len );
                        }
                    }
                }
            }
        }
    }

    /**
     * Counting sort of positions low to hi-1 by hash into sortBuf, leaving index[h] at the start
     * of bucket h. For example, positions 10, 11 and 12 with hashes 7, 3 and 7 give bucket 3 =
     * [11] and bucket 7 = [10, 12].
     */
    private final void sortBuffer( CmpData Cmp, char low, char hi ) {
        int        i;
        char ptr, accum;

        accum = 0;
        i = 0;
        do{
            Cmp.index[i] = 0;
        }while( ++i < 256 * 9 );
        ptr = low;
        // Counts the positions for each hash.
        do{
            Cmp.index[hash( Cmp, ptr )]++;
        }while( ++ptr < hi );
        i = 0;
        // Running sums turn each count into the end of its bucket.
        do{
            accum += Cmp.index[i];
            Cmp.index[i] = accum;
        }while( ++i < 256 * 9 );
        ptr = hi;
        ptr--;
        do{
            // Walking down from hi-1 fills each bucket from its end, so positions end up ascending
            // within it. When low is 0, the char ptr wraps to 0xFFFF instead of going negative,
            // and the second test stops the loop.
            i = hash( Cmp, ptr );
            (Cmp.index[i])--;
            Cmp.sortBuf[Cmp.index[i]] = ptr;
        }while( --ptr >= low && ptr != 0xFFFF /* -1 */);
    }

    private final void outputBits( CmpData Cmp, int cnt, int code ) throws IOException{
        int p;
        // Codes longer than 8 bits are sent as their low 8 bits first, then the rest.
        if( cnt > 8 ) {
            outputBits( Cmp, 8 , code );
            cnt -= 8;
            code = code >> 8 ;
        }
        // The compound OR keeps only the low 8 bits of the shifted code in the current byte.
        p =  Cmp.outPos;
        (Cmp.outBuf[Cmp.outPtr]) |= code << p;
        p +=  cnt;
        (Cmp.outPos) =  p;
        // Past 8 bits the overflow goes into the next byte. For example, outPos 5 and cnt 6 put 3
        // bits in the current byte, then code >> 3 in the next, leaving outPos 3.
        if( p > 8 ){
            (Cmp.outPtr)++;
            (Cmp.outBuf[Cmp.outPtr]) = (byte)(code >> (8 - (p - cnt)));
            (Cmp.outPos) &=  7;
        }
        else{
            (Cmp.outPos) &=  7;
            // Exactly 8 bits fills the byte, so the pointer moves on with no overflow.
            if( Cmp.outPos == 0 )
                (Cmp.outPtr)++;
        }
        // Checked after each call, so outPtr reaches 2048 but never goes beyond it before a flush.
        if( Cmp.outPtr >= 2048 )
            flushBuf( Cmp );
    }

    private final void flushBuf( CmpData Cmp ) throws IOException {

        byte ch, tmp;

        // Writes the 2048 full bytes, then clears the buffer and moves the byte at outPtr, which
        // holds any partly filled bits, to the front.
        ostrm.write(Cmp.outBuf, 0, 2048);

        tmp = Cmp.outBuf[Cmp.outPtr];
        ch = Cmp.outBuf[2048];
        Cmp.outPtr -= 2048;
        lMemSet( Cmp, 0, (byte)0, 2050 );
        if( Cmp.outPtr > 0 )
            Cmp.outBuf[0] = ch;
        if( Cmp.outPos != 0 )
            Cmp.outBuf[Cmp.outPtr] = tmp;
        }

    /**
     * Writes before it tests, so size must be at least 1.
     */
    private final void lMemSet( CmpData Cmp, int index, byte ch, int size ){
        do{
            Cmp.outBuf[index++] = ch;
        }while( --size != 0 );
    }

}
