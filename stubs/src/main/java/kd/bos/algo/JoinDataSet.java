// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
