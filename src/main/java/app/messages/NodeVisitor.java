/*
 * Declares begin and end callbacks, plus matches and visit taking a BaseNode.
 */
package app.messages;

public interface NodeVisitor {
  void begin();
  public boolean matches(BaseNode node);
  void visit(BaseNode node);
  void end();
}
