// Stand-in for the Kingdee Cosmic platform class of this name: a transaction on the stand-in's database connection;
// closing it commits, or rolls back when markRollback() was called.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    TXHandle() {
        try {
            Store.connection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        Connection c = Store.connection();
        try {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
