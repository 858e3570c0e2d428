/*
 * Splits a page's ID array, read as consecutive pairs, into chunks for workers and tracks each
 * chunk with a '1' or '0' flag. state is -1 until chunks exist, 1 while any chunk is pending, and
 * 0 once the last flag clears; at that point the page tells its PageBufferManager.
 */
package com.calnera.search.index.impl;

public class Page {

    private final int index;

    private final String[] OIDs;

    private StringBuilder chunkstatelights;

    private int state = -1;

    private Chunk[] chunks;

    private PageBufferManager pbm;

    public Page(int index, String[] oids, PageBufferManager pbm) {
        this.index = index;
        this.OIDs = oids;
        this.pbm = pbm;
    }


    public Chunk[] createChunks(int nChunks) {

        chunks = new Chunk[nChunks];
        // nChunks must be positive, or this division throws. Each chunk gets the same number of
        // pairs, and the last takes the remainder. For example, 10 entries (5 pairs) with nChunks
        // 2 gives chunk 0 four entries and chunk 1 six. A chunk with no pairs stays null, and its
        // flag starts at '0'.
        int arrLength = (OIDs.length / 2) / nChunks;

        int lastChunkIdx = nChunks - 1;
        int len = 0;

        // iterate over chunks.
        chunkstatelights = new StringBuilder();

        int pos = 0;
        for (int i = 0; i <= lastChunkIdx; i++) {

            chunkstatelights.append("1");

            int chunk_size = (i == lastChunkIdx) ? ((OIDs.length / 2) - (pos / 2)) : arrLength;
            len = chunk_size * 2;
            if (len > 0 && (pos / 2) < (OIDs.length / 2)) {
                String[] arr = new String[len];
                System.arraycopy(OIDs, pos, arr, 0, len);
                pos += len;
                Chunk chunk = new Chunk(i, this, arr);
                chunks[i] = chunk;
            } else {
                chunkstatelights.setCharAt(i, '0');
            }

        }

        if (chunkstatelights.indexOf("1") >= 0) {
            state = 1;
        }
        return chunks;

    }

    /**
     * Completion is detected by scanning the flags, so a page whose chunks all came out empty is
     * never completed here.
     */
    public void chunkDone(Chunk chunk) {
        chunkstatelights.setCharAt(chunk.getIndex(), '0');
        if (chunkstatelights.indexOf("1") == -1) {
            state = 0;
            if (pbm != null) {
                pbm.completePage(chunk.getPage());
            }
        }
    }

    public String[] getOIDs() {
        return this.OIDs;
    }

    public int getState() {
        return this.state;
    }

    public Chunk[] getChunks() {
        return this.chunks;
    }

    public int getIndex() {
        return this.index;
    }

}
