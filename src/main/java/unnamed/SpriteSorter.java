/*
 * Sorts a Vector of sprite nodes in place by ascending posY. The nodes are copied to an array,
 * merge-sorted stably, and written back to the same indices, so nodes with equal posY keep their
 * relative order.
 */
package unnamed;

import java.util.Vector;

public final class SpriteSorter {
    private static void mergeSort(SpriteNode[] arr) {
        SpriteNode[] aux = new SpriteNode[arr.length];
        for (int i = 0; i < arr.length; i++) {
            aux[i] = arr[i];
        }
        mergeSortRange(aux, arr, 0, arr.length, 0);
    }

    private static void mergeSortRange(SpriteNode[] src, SpriteNode[] dst, int from, int to, int off) {
        int len = to - from;
        // Ranges shorter than seven are insertion-sorted in dst; the strict greater-than test
        // never swaps equal posY values.
        if (len < 7) {
            for (int i = from; i < to; i++) {
                for (int j = i; j > from && dst[j - 1].posY > dst[j].posY; j--) {
                    swap(dst, j, j - 1);
                }
            }
            return;
        }
        int fromCopy = from, toCopy = to;
        from += off;
        to += off;
        int mid = (from + to) >>> 1;
        mergeSortRange(dst, src, from, mid, -off);
        mergeSortRange(dst, src, mid, to, -off);
        // If the left half's last posY is not above the right half's first, the halves are already
        // ordered and are copied without merging.
        if (src[mid - 1].posY <= src[mid].posY) {
            System.arraycopy(src, from, dst, fromCopy, len);
            return;
        }
        int p = from;
        int q = mid;
        for (int i = fromCopy; i < toCopy; i++) {
            // Ties take from the left half, preserving input order.
            if (q >= to || (p < mid && src[p].posY <= src[q].posY)) {
                dst[i] = src[p++];
            } else {
                dst[i] = src[q++];
            }
        }
    }

    private static void swap(SpriteNode[] arr, int i, int j) {
        SpriteNode tmp = arr[i];
        arr[i] = arr[j];
        arr[j] = tmp;
    }

    public static void sortSprites(Vector sprites) {
        SpriteNode[] arr = new SpriteNode[sprites.size()];
        sprites.copyInto(arr);
        mergeSort(arr);
        for (int i = 0; i < arr.length; i++) {
            sprites.setElementAt(arr[i], i);
        }
    }
}
