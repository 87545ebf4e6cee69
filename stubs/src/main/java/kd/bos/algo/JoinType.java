// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
