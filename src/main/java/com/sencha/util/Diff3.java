/*
 * Performs a line-based three-way merge of two files that share a common base, and turns the
 * result into an ordered list of merge and conflict blocks. The constructor does all the work. It
 * diffs each side against the base with a longest-common-subsequence search and sorts the
 * resulting hunks by base position. Hunks that overlap or touch are grouped, and each group
 * becomes either lines taken from one side or a conflict region. Runs of non-conflicting lines
 * collect into one MergeBlock until a real conflict flushes them, and callers then walk the blocks
 * with a Visitor or render them with conflict markers.
 */
package com.sencha.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Diff3 extends Stringifiable  
{
    /**
     * Holds copies of one disputed region from the base and from both sides, so visitors can
     * present or resolve each version separately.
     */
    public static class ConflictBlock extends Block
    {
        public final Section base;
        public final Section file1;
        public final Section file2;

        public static class Section
        {
            public final List<String> lines = new ArrayList<String>(); 
            /**
             * Zero-based offset, in this section's own file, of the first line in lines.
             */
            public final int index;
            
            Section(int i)
            {
                index = i;
            }
        }
        
        ConflictBlock(Diff3 d, ConflictIndices ci)
        {
            base = new Section(ci.indexBase);
            file1 = new Section(ci.indexFile1);
            file2 = new Section(ci.indexFile2);
            
            // Each section copies its length from ci starting at its index, so the three lists can
            // differ in size.
            Diff3.copyLines(base.lines, d._base,  ci.indexBase,  ci.lengthBase);
            Diff3.copyLines(file1.lines, d._file1, ci.indexFile1, ci.lengthFile1);
            Diff3.copyLines(file2.lines, d._file2, ci.indexFile2, ci.lengthFile2);
        }

        @Override
        public boolean isConflict()
        {
            return true;
        }

        @Override
        public void visit(Visitor v)
        {
            v.onConflict(this);
        }
    }

    public static class MergeBlock extends Block
    {
        /**
         * Keeps the list it is given as is; consecutive non-conflicting ranges from base and
         * either side are appended into it before it is wrapped.
         */
        public final List<String> lines; 
        MergeBlock(List<String> ln)
        {
            lines = ln;
        }
        @Override
        public boolean isConflict()
        {
            return false;
        }

        @Override
        public void visit(Visitor v)
        {
            v.onMerge(this);
        }        
    }
    
    public static abstract class Block
    {
        public abstract boolean isConflict();
        public abstract void visit(Visitor v);
    }

    
    /**
     * Base line up to which unchanged or replaced content has already been recorded; copyCommon
     * and the end of each hunk group move it forward.
     */
    private int _commonOffset = 0;
    /**
     * Filled only by getMergeIndices, which the constructor calls once; another call would append
     * to this list and restart nothing.
     */
    private List<Indices> _mergeIndices = new ArrayList<Indices>();
    
    private final String[] _base;
    private final String[] _file1;
    private final String[] _file2;
    /**
     * Indexed by a hunk's or MergeIndices' side value, so 0, 1 and 2 must stay file1, base and
     * file2.
     */
    private final String[][] _files = new String[][] { null, null, null };
    private final List<Block> _blocks = new ArrayList<Block>();
    /**
     * Pending run of merged lines; null means no run is open, and the next pushOK starts a new
     * list.
     */
    private List<String> _mergedLines;
    
    private String _file1ConflictLabel;
    private String _file2ConflictLabel;

    public static final String CONFLICT_BEGIN = "<<<<<<<";
    public static final String CONFLICT_DIVIDE = "=======";
    public static final String CONFLICT_END = ">>>>>>>";
    
    private int _mergeConflicts = 0;
    
    /**
     * Set by abortVisit and checked by visit after each block callback returns.
     */
    private boolean _abortVisit;
    
    public Diff3(File base, File file1, File file2)
    {
        this(FileUtil.readFileLines(base), FileUtil.readFileLines(file1), FileUtil.readFileLines(file2));
    }

    public Diff3(String[] base, String[] file1, String[] file2)
    {
        // Slots: 0 = file1, 1 = base, 2 = file2
        _files[0] = _file1 = file1;
        _files[1] = _base = base;
        _files[2] = _file2 = file2;

        // Inspect the indices to see which should be flagged as a conflict
        for (Indices ind : getMergeIndices())
        {
            // The side selects the source array, so a range can come from the base (unchanged
            // lines) or from the one side that changed it.
            if (ind instanceof MergeIndices)
            {
                MergeIndices merge = (MergeIndices)ind;
                pushOK(_files[merge.side], merge.index, merge.length);
            }
            else
            {
                ConflictIndices conflict = (ConflictIndices)ind;

                // Both sides touched the same base region; only differing replacement text counts
                // as a conflict and increments the count.
                if (isTrueConflict(conflict))
                {            
                    // The pending merged lines are closed first, so blocks stay in file order
                    // around the conflict.
                    flushOK();
                    _blocks.add( new ConflictBlock(this, conflict) );
                    _mergeConflicts += 1;
                }
                else
                {
                    // Both sides made the identical change, so file1's copy stands for both and
                    // joins the pending merge run.
                    pushOK(_file1, conflict.indexFile1, conflict.lengthFile1);
                }
            }
        } 
        // Closes the last pending run, which would otherwise never become a block.
        flushOK();
    }

    /**
     * Aborts the current visit if one is in progress
     */
    public void abortVisit()
    {
        // The current block's callback still completes, because the flag is only checked between
        // blocks.
        _abortVisit = true;
    }

    /**
     * @return the list of alternating merge and conflict blocks   
     */
    public List<Block> getBlocks()
    {
        return _blocks;
    }

    /**
     * @return the number of conflicts 
     */
    public int getMergeConflictCount()
    {
        return _mergeConflicts;
    }
    
    /**
     * @return true if this merge operation has a conflict
     */
    public boolean isConflicted()
    {
        return _mergeConflicts > 0;
    }

    public void setConflictLabels(String file1ConflictLabel, String file2ConflictLabel)
    {
        _file1ConflictLabel = file1ConflictLabel;
        _file2ConflictLabel = file2ConflictLabel;
    }

    public void visit(Visitor v)
    {
        // Cleared at the start, so an abort during an earlier walk does not stop this one.
        _abortVisit = false;
        for (Block block : _blocks)
        {
            block.visit(v);
            
            if (_abortVisit)
            {
                break;
            }
        }
    }
    
    public Diff3 write(File file)
    {
        String content = toString();
        FileUtil.writeFile(file, content);
        return this;
    }
    
    /**
     * For a conflict, file1's lines come first, then the divider, then file2's lines, then the end
     * banner; base lines are not written. Every line, merged or conflicting, ends with a newline.
     */
    public @Override StringBuilder stringify(final StringBuilder out)
    {
        visit( new Visitor() {
            @Override
            public void onMerge(MergeBlock merge)
            {
                appendLines(merge.lines);
            }

            @Override
            public void onConflict(ConflictBlock conflict)
            {
                appendBanner(CONFLICT_BEGIN, _file1ConflictLabel);
                appendLines(conflict.file1.lines);
                out.append(CONFLICT_DIVIDE).append('\n');
                appendLines(conflict.file2.lines);
                appendBanner(CONFLICT_END, _file2ConflictLabel);
            }
            
            void appendBanner(String banner, String label)
            {
                // The label is appended directly after the marker characters with no separator.
                out.append(banner).append(StringUtil.defaultString(label)).append('\n');
            }
            
            void appendLines(List<String> lines)
            {
                for (String line : lines)
                {
                    out.append(line).append('\n');
                }
            }
        });
        
        return out;
    }

    public static interface Visitor
    {
        void onMerge(MergeBlock merge);
        void onConflict(ConflictBlock conflict);
    }

    /**
     * Returns a map of key/value pairs of string/line numbers for string equality in a file.
     * @param file The string buffer to iterate over.
     * @return The Map of string to line numbers.
     */
    private static Map<String, int[]> getEquivalenceClasses(String[] file)
    {
        // Line numbers are added in increasing order, so every class array is ascending; the LCS
        // scan relies on that order.
        Map<String, List<Integer>> temp = new HashMap<String, List<Integer>>();
        for (int lineNum = 0; lineNum < file.length; lineNum++)
        {
            String line = file[lineNum];
            List<Integer> lines = temp.get(line);
            if (lines == null)
            {
                temp.put(line, lines = new ArrayList<Integer>());
            }
            lines.add(lineNum);
        }

        Map<String, int[]> equivalanceClasses = new HashMap<String, int[]>();
        for (Map.Entry<String, List<Integer>> ent : temp.entrySet())
        {
            List<Integer> list = ent.getValue();
            int[] indices = new int[list.size()];
            int i = 0;
            for (Integer v : list)
            {
                indices[i++] = v;
            }
            equivalanceClasses.put(ent.getKey(), indices);
        }
        return equivalanceClasses;
    }

    /**
     * Computes the longest common subsequence of lines of the 2 files.
     * 
     * @param file1 file one
     * @param file2 file two
     * @return the last candidate of the subsequence, linked back to the start
     */
    private static Candidate getLongestCommonSubsequence(String[] file1, String[] file2)
    {
        Map<String, int[]> equivalanceClasses = getEquivalenceClasses(file2);

        int[] emptyClass = new int[0];
        List<Candidate> candidates = new ArrayList<Candidate>();
        // Sentinel at (-1, -1) stands for the empty subsequence; chains always end at it, and
        // getHunks uses it to measure the leading gap.
        candidates.add(new Candidate());

        // candidates[k] holds the chain end of a length-k common subsequence with the smallest
        // file2 index found so far, so file2 indices increase along the list. Each line of file1
        // tries every matching file2 line in ascending order.
        for (int a = 0; a < file1.length; a++)
        {
            String line = file1[a];
            int[] bs = ObjectUtil.notNull(new int[][] { equivalanceClasses.get(line), emptyClass });

            int r = 0;
            Candidate c = candidates.get(0);

            for (int index = 0; index < bs.length; index++)
            {
                int b = bs[index];
                int s;

                // Finds the longest k at or after r whose candidate ends before b and whose next
                // entry does not end before b, so b extends that chain to length s+1.
                for (s = r; s < candidates.size() && (candidates.get(s).indexFile2 >= b || s != candidates.size() - 1 && candidates.get(s + 1).indexFile2 <= b); s++)
                {
                }

                if (s < candidates.size())
                {
                    Candidate newCandidate = new Candidate(a, b, candidates.get(s));
                    // The replacement for slot r is deferred in c and written only once the next
                    // match is processed; otherwise a candidate set for this same file1 line could
                    // be extended again by a later b.
                    if (r == candidates.size())
                    {
                        candidates.add(c);
                    }
                    else
                    {
                        candidates.set(r, c);
                    }
                    r = s + 1;
                    c = newCandidate;
                    if (r == candidates.size())
                    {
                        break;
                    }
                }
            }

            if (r < candidates.size())
            {
                candidates.set(r, c);
            }
            else
            {
                candidates.add(c);
            }
        }

        // The last entry is the longest chain, linked through next back to the sentinel in reverse
        // line order.
        return candidates.get(candidates.size() - 1);
    }
    

    /**
     * Collects all differences between the base file and each of the two
     * other files, sorted by their position in the base file.
     * @return An array of hunks, the list may be empty. 
     */
    private Hunk[] getHunks()
    {
        List<Hunk> hunks = new ArrayList<Hunk>();
        // Only slots 0 and 2 are diffed; the base is the first file of each LCS, so a hunk's
        // indexFile1 is a base line and indexFile2 a side line.
        for (int side = 0; side < 3; side += 2)
        {
            String[] file = _files[side];
            int tail1 = _base.length;
            int tail2 = file.length;

            Candidate c = getLongestCommonSubsequence(_base, file);
            while (c != null)
            {
                // Counts the lines strictly between this match and the previous one. For base
                // A,B,C and side A,X,C the chain is C(2,2), A(0,0), sentinel: C gives 0 and 0; A
                // gives 2-0-1=1 on both, so there is a hunk at 1 of length 1; the sentinel gives
                // 0.
                int mismatchLength1 = tail1 - c.indexFile1 - 1;
                int mismatchLength2 = tail2 - c.indexFile2 - 1;
                tail1 = c.indexFile1;
                tail2 = c.indexFile2;

                if (mismatchLength1 != 0 || mismatchLength2 != 0)
                {
                    hunks.add(new Hunk(side, tail1 + 1,  mismatchLength1, tail2 + 1, mismatchLength2));
                }

                c = c.next;
            }
        }

        // Sorts by base start, then by side, so getMergeIndices can group hunks in one forward
        // pass.
        Collections.sort(hunks);
        return hunks.toArray(new Hunk[hunks.size()]);
    }

    /**
     * Splits the three files into ranges that can be taken unchanged from
     * one side and ranges where both sides changed the same region of the base.
     * @return The list of positions to merge
     */
    private Indices[] getMergeIndices()
    {
        Hunk[] hunks = getHunks();

        for (int hunkIndex = 0; hunkIndex < hunks.length; hunkIndex++)
        {
            int firstHunkIndex = hunkIndex;
            Hunk hunk = hunks[hunkIndex];

            // Combine all overlapping regions of the base file
            int regionLhs = hunk.indexFile1;
            int regionRhs = regionLhs + hunk.lengthFile1;

            for (; hunkIndex < hunks.length - 1; hunkIndex++)
            {
                Hunk maybeOverlapping = hunks[hunkIndex + 1];
                int maybeLhs = maybeOverlapping.indexFile1;
                // A hunk starting exactly at the region's end still joins the group, so touching
                // changes from both sides are merged into one region.
                if (maybeLhs > regionRhs) break;

                // Adjust the range based on the next hunk
                regionRhs = Math.max(regionRhs, maybeLhs + maybeOverlapping.lengthFile1);
            }

            // Copy the unchanged base lines before this region
            copyCommon(regionLhs);
            
            // A single hunk can be taken directly from its side
            if (firstHunkIndex == hunkIndex)
            {
                 // A pure deletion has no side lines, so it adds no range; its base lines are
                 // skipped when _commonOffset moves past the region.
                 if (hunk.lengthFile2 > 0)
                 {
                     _mergeIndices.add(new MergeIndices(hunk.side, hunk.indexFile2, hunk.lengthFile2));
                 }
            }
            else
            {
                // Group the remaining range by the hunk source
                int[][] regions = new int[][] {
                        new int[] { _file1.length, -1, _base.length, -1 },
                        null,
                        new int[] { _file2.length, -1, _base.length, -1 },
                };
                // Each side's entry grows to cover its own hunks' side range and base range,
                // starting from file-length and -1 extremes.
                for (int i = firstHunkIndex; i <= hunkIndex; i++)
                {
                    hunk = hunks[i];
                    int side = hunk.side;
                    int[] r = regions[side];
                    int oLhs = hunk.indexFile1;
                    int oRhs = oLhs + hunk.lengthFile1;
                    int abLhs = hunk.indexFile2;
                    int abRhs = abLhs + hunk.lengthFile2;

                    // Conflict range should become the contiguous region of file A and B + the underlying region of BASE.
                    r[0] = Math.min(abLhs, r[0]);
                    r[1] = Math.max(abRhs, r[1]);
                    r[2] = Math.min(oLhs, r[2]);
                    r[3] = Math.max(oRhs, r[3]);
                }

                // Each side's range is widened by the base lines the group covers beyond that
                // side's own hunks. Example: base A,B,C,D; file1 A,X,C,D gives a side-0 hunk
                // covering base 1..2; file2 A,Y,Z,D gives a side-2 hunk covering base 1..3. The
                // region is 1..3, so aRhs = 2+(3-2) = 3 and file1 contributes X,C.
                int aLhs = regions[0][0] + (regionLhs - regions[0][2]);
                int aRhs = regions[0][1] + (regionRhs - regions[0][3]);
                int bLhs = regions[2][0] + (regionLhs - regions[2][2]);
                int bRhs = regions[2][1] + (regionRhs - regions[2][3]);

                _mergeIndices.add(new ConflictIndices(aLhs, aRhs - aLhs, regionLhs, regionRhs - regionLhs, bLhs, bRhs - bLhs));
            }
            
            // Base lines up to the region end count as handled, so the next copyCommon starts
            // after them.
            _commonOffset = regionRhs;
        }

        // Records the unchanged base tail after the last hunk group, if there is one.
        copyCommon(_base.length);
        return _mergeIndices.toArray(new Indices[_mergeIndices.size()]);
    }

    /**
     * Linked List element of the LCS path.
     */
    private static class Candidate
    {
        /**
         * Line index in the first file passed to the LCS search; indexFile2 is the index in the
         * second.
         */
        int indexFile1;
        int indexFile2;
        Candidate next;

        Candidate(int lineNumber1, int lineNumber2, Candidate nextCandidate)
        {
            indexFile1 = lineNumber1;
            indexFile2 = lineNumber2;
            next = nextCandidate;
        }

        Candidate()
        {
            this(-1, -1, null);
        }
    }

    private static class Indices
    {
        final int side;
        
        Indices(int sideIn)
        {
            side= sideIn;
        }
    }
    
    private static class ConflictIndices extends Indices
    {
        final int indexFile1, lengthFile1;
        final int indexBase, lengthBase;
        final int indexFile2, lengthFile2;
        
        /**
         * Arguments come in (start, length) pairs for file1, base and file2; side -1 marks a range
         * that draws on all three files.
         */
        ConflictIndices(int a, int la, int ab, int lab, int b, int lb)
        {
            super(-1);
            indexFile1 = a;
            lengthFile1 = la;
            indexBase = ab;
            lengthBase = lab;
            indexFile2 = b;
            lengthFile2 = lb;
        }
    }

    private static class MergeIndices extends Indices
    {
        final int index, length;
        
        MergeIndices(int sideIn, int index, int length)
        {
            super(sideIn);
            this.index = index;
            this.length = length;
        }
    }

    private boolean isTrueConflict(ConflictIndices ai)
    {
       // Different lengths already prove the two replacements differ; otherwise the lines are
       // compared one by one.
       if (ai.lengthFile1 != ai.lengthFile2)
           return true;
       
        int aoff = ai.indexFile1;
        int boff = ai.indexFile2;
        for (int j = 0; j < ai.lengthFile1; j++)
        {
            if (!_file1[j + aoff].equals(_file2[j + boff]))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * A null buffer starts a new list, which lets pushOK open a pending run lazily; the possibly
     * new list is returned for the caller to keep.
     */
    private static List<String> copyLines(List<String> buffer, String[] lines, int begin, int length)
    {
        if (buffer == null)
        {
            buffer = new ArrayList<String>();
        }

        for (int i = 0; i < length; i++)
        {
            buffer.add(lines[begin + i]);
        }
        
        return buffer;
    }
    
    /**
     * Does nothing when no run is open, so calling it twice in a row adds no empty block.
     */
    private void flushOK()
    {
        if (_mergedLines != null)
        {
            _blocks.add(new MergeBlock(_mergedLines));
            _mergedLines = null;
        }
    }
    
    private void pushOK(String[] lines, int begin, int length)
    {
        _mergedLines = copyLines(_mergedLines, lines, begin,  length);
    }
    
    /**
     * Emits a base-side range only when the target lies beyond what is already recorded, so
     * repeated or backward calls add nothing.
     */
    private void copyCommon(int targetOffset)
    {
        if (targetOffset > _commonOffset)
        {
            _mergeIndices.add(new MergeIndices(1, _commonOffset, targetOffset - _commonOffset));
            _commonOffset = targetOffset;
         }
    }

    /**
     * A range of the base file that differs from the same range of one side.
     */
    private static class Hunk implements Comparable<Hunk>
    {
        final int side;
        final int indexFile1, lengthFile1, indexFile2, lengthFile2;

        Hunk(int side, int index1, int length1, int index2, int length2)
        {
            this.side = side;
            indexFile1 = index1;
            lengthFile1 = length1;
            indexFile2 = index2;
            lengthFile2 = length2;
        }

        /**
         * Orders hunks by base start first; the remaining keys only break ties, so the sort result
         * is deterministic for equal starts.
         */
        public int compareTo(Hunk o)
        {
            int c = indexFile1 - o.indexFile1;
            if (c == 0)
            {
                c = side - o.side;
                if (c == 0)
                {
                    c = lengthFile1 - o.lengthFile1;
                    if (c == 0)
                    {
                        c = indexFile2 - o.indexFile2;
                        if (c == 0)
                        {
                            c = lengthFile2 - o.lengthFile2;
                        }
                    }    
                }
            }
            
            return c;
        }
    }
}
