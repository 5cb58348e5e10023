package render;

/**
 * Where the syderix encoders hand their painted rows (writeRows); the subclasses that keep the rows
 * override writeRows, so this type carries no members.
 */
public interface RowSink {
}
