/*
 * Parses a two-level list into history: a root node whose children are address groups, each group
 * in turn holding its own child address items. Both levels are walked by counting down childCount,
 * so every child node must follow its parent in the stream. Each saved address also copies its
 * group's name into comment.
 */
package app.messages;

import java.util.ArrayList;

import app.core.AddressGroup;
import app.core.AppLog;
import app.core.SavedAddress;

public class BalanceHistoryResponse extends BaseNode {

    public ArrayList<AddressGroup> history = new ArrayList<>();

    @Override
    void readBody() throws Exception {
        AppLog.debug(this, "GetBalanceHistory ");
        AttributeReader node = readNode(0);
        while (node.childCount-- > 0) {
            AttributeReader child = readNode(0);
            AddressGroup addressGroup = new AddressGroup(child.requireString(10));
            while (child.childCount-- > 0) {
                AttributeReader item = readNode(9);
                SavedAddress savedAddress = new SavedAddress();
                savedAddress.id = item.requireInt(1);
                savedAddress.street = item.requireString(65);
                savedAddress.description = item.requireString(10);
                savedAddress.comment = addressGroup.name;
                savedAddress.streetId = item.requireInt(34);
                savedAddress.houseNum = item.requireInt(7);
                savedAddress.cityName = item.requireString(22);
                // Inserting at index 0 reverses the order the server sent, both for addresses
                // within a group and for the groups added below.
                addressGroup.addresses.add(0, savedAddress);
            }
            this.history.add(0, addressGroup);
        }
    }
}
