/*
 * Reads eight required integers from one node into the nested Priority holder.
 */
package app.messages;

import app.core.AppLog;

public class PriorityInfoResponse extends BaseNode {

    public Priority priority = new Priority();

    /**
     * Inner class holding the eight values; one instance is created with the response and filled
     * in place by readBody.
     */
    public class Priority {
        public int priorityA;
        public int priorityB;
        public int priorityC;
        public int priorityD;
        public int priorityE;
        public int priorityF;
        public int priorityG;
        public int priorityH;
    }

    @Override
    void readBody() throws Exception {
        AppLog.debug(this, "GetPriorityInfoResponce ");
        AttributeReader node = readNode(0);
        this.priority.priorityA = node.requireInt(80);
        this.priority.priorityB = node.requireInt(81);
        this.priority.priorityE = node.requireInt(84);
        this.priority.priorityC = node.requireInt(82);
        this.priority.priorityD = node.requireInt(83);
        this.priority.priorityF = node.requireInt(85);
        // priorityG comes from field 24, outside the 80 to 86 run used by the others.
        this.priority.priorityG = node.requireInt(24);
        this.priority.priorityH = node.requireInt(86);
    }

}
