/*
 * Builds a JFace tree of the licenses in a license store. Each license is a root node, and its
 * children are text nodes for company, customer, expiry day and optional host, instance, user and
 * comment details. getLicenses sorts the licenses and, unless showAll is set, filters them by name
 * before building the nodes. LicenseLabelProvider then gives each license node a status icon and a
 * status suffix. The constructor fills the viewer from the default store, and refresh rebuilds the
 * whole input from a given store.
 */
package com.talbetia.licenses.internal.view;

import com.talbetia.licenses.HostIPs;
import com.talbetia.licenses.HostMACs;
import com.talbetia.licenses.License;
import com.talbetia.licenses.LicenseStore;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeNodeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;

/**
 * A tree view viewing the entire {@link LicenseStore}.
 */
public class LicenseStoreTree {

    /**
     * Viewer owned by this tree; its input is always an array built by getLicenses, replaced
     * wholesale on each refresh.
     */
    private final TreeViewer m_treeViewer;

    /**
     * Labels license nodes with a status and any other node with its value's string; getImage and
     * getText test the same conditions in the same order, so icon and suffix always agree.
     */
    private static class LicenseLabelProvider extends BaseLabelProvider implements ILabelProvider {

        @Override
        public Image getImage(final Object element) {
            if (element instanceof TreeNode) {
                Object value = ((TreeNode)element).getValue();
                if (value instanceof License) {
                    try {
                        License l = (License)value;
                        // Whole days from today until the expiration day; a license expiring today
                        // gives 0 and one that expired yesterday gives -1, so only past days count
                        // as expired.
                        long diff = ChronoUnit.DAYS.between(LocalDate.now(), l.getExpirationDay());
                        // The first failing check decides the result, so an invalid and expired
                        // license shows the same Error icon; Warning and Ok need every check to
                        // pass.
                        if (!l.validate()) {
                            return ImageRepository.getIconImage(SharedImages.Error);
                        } else if (diff < 0) {
                            return ImageRepository.getIconImage(SharedImages.Error);
                        } else if (!l.checkHost()) {
                            return ImageRepository.getIconImage(SharedImages.Error);
                        } else if (!l.checkUser()) {
                            return ImageRepository.getIconImage(SharedImages.Error);
                        } else if (!l.checkInstanceID()) {
                            return ImageRepository.getIconImage(SharedImages.Error);
                        } else if (diff - l.getWarnPeriod().getDays() < 0) {
                            return ImageRepository.getIconImage(SharedImages.Warning);
                        } else {
                            return ImageRepository.getIconImage(SharedImages.Ok);
                        }
                    } catch (Exception ex) {
                        // Any exception from the checks or date lookups shows the Error icon
                        // instead of breaking the rendering of the tree.
                        return ImageRepository.getIconImage(SharedImages.Error);
                    }
                }
            }
            // Attribute children hold plain strings, so they get no icon.
            return null;
        }

        @Override
        public String getText(final Object element) {
            if (element instanceof TreeNode) {
                Object value = ((TreeNode)element).getValue();
                if (value instanceof License) {
                    // Stays empty when every check passes and the license is outside its warn
                    // period, so only the name is shown.
                    String comment = "";
                    License l = (License)value;
                    try {
                        long diff = ChronoUnit.DAYS.between(LocalDate.now(), l.getExpirationDay());
                        if (!l.validate()) {
                            comment = " (invalid)";
                        } else if (diff < 0) {
                            comment = " (expired)";
                        } else if (!l.checkHost()) {
                            comment = " (unlicensed host)";
                        } else if (!l.checkUser()) {
                            comment = " (unlicensed user)";
                        } else if (!l.checkInstanceID()) {
                            comment = " (unlicensed installation)";
                        } else if (diff - l.getWarnPeriod().getDays() < 0) {
                            // With 5 days left and a 14-day warn period the label ends in (expires
                            // in 5 days).
                            comment = " (expires in " + diff + " days)";
                        }
                    } catch (Exception ex) {
                        // Matches the Error icon that getImage returns for the same exception.
                        comment = " (invalid)";
                    }
                    return l.getLicenseName().toString() + comment;
                } else {
                    // Attribute children already hold their finished label text.
                    return value.toString();
                }
            } else {
                return null;
            }
        }
    }

    /**
     * @param parent the parent.
     * @param style the style flags.
     * @param showAll show even invalid and expired licenses
     */
    public LicenseStoreTree(final Composite parent, final int style, final boolean showAll) {
        m_treeViewer = new TreeViewer(parent, style);
        m_treeViewer.setContentProvider(new TreeNodeContentProvider());
        m_treeViewer.setLabelProvider(new LicenseLabelProvider());
        // The first content always comes from the default store, whatever store later refresh
        // calls pass in.
        m_treeViewer.setInput(getLicenses(LicenseStore.getDefaultStore(), showAll));
    }

    /**
     * @return control used to represent license store
     */
    public Control getControl() {
        return m_treeViewer.getControl();
    }

    /**
     * Refresh a tree after a change in a license store.
     * @param store the store to use for refresh
     * @param showAll whether to show all licenses or only valid ones.
     */
    public void refresh(final LicenseStore store, final boolean showAll) {
        // Fresh nodes are built, and the following refresh redraws every label, so each status is
        // computed again against today's date.
        m_treeViewer.setInput(getLicenses(store, showAll));
        m_treeViewer.refresh();
    }

    /**
     * Get a tree node list with all licenses as root nodes and descriptive child nodes.
     * @param store the license store to get all licenses from
     * @param showAll whether to include expired and unlicensed licenses
     * @return the license root nodes
     */
    private static TreeNode[] getLicenses(final LicenseStore store, final boolean showAll) {
        // Copies the store's licenses into a list so they can be sorted and filtered without
        // changing the store.
        List<License> allLicenses = new ArrayList<>(store.size());
        for (License l: store) {
            allLicenses.add(l);
        }
        Collections.sort(allLicenses, new Comparator<License>() {
            @Override
            public int compare(final License l1, final License l2) {
                // generally, put invalid licenses to the bottom
                if (l1.checkAll() && !l2.checkAll()) {
                    return -1;
                } else if (!l1.checkAll() && l2.checkAll()) {
                    return 1;
                }
                // compare by license name, then latest expiration day first
                int diff = l1.getLicenseName().toString().compareTo(l2.getLicenseName().toString());
                if (diff != 0) {
                    return diff;
                } else {
                    // The arguments are swapped so the later expiration day sorts first, e.g. of
                    // two passing licenses named A, the one that expires later comes first.
                    return l2.getExpirationDay().compareTo(l1.getExpirationDay());
                }
            }
        });
        // Without showAll, a license is dropped when the kept license just before it has the same
        // name and passes checkAll. After the sort this leaves one passing license per name, the
        // one that expires latest. A failing license is removed only when the kept license right
        // before it is a passing one with the same name.
        if (!showAll) {
            License previous = null;
            Iterator<License> it = allLicenses.iterator();
            while (it.hasNext()) {
                License l = it.next();
                if ((previous != null) && previous.getLicenseName().equals(l.getLicenseName()) && previous.checkAll()) {
                    it.remove();
                    // previous is not moved onto a removed license, so it stays the kept one, e.g.
                    // three passing licenses named A leave only the first.
                    continue;
                }
                previous = l;
            }
        }
        List<TreeNode> licenses = new ArrayList<>();
        for (License l : allLicenses) {
            TreeNode n = new TreeNode(l);
            licenses.add(n);
            List<TreeNode> attributes = new ArrayList<>();
            TreeNode att = new TreeNode("Company: " + l.getCompany());
            // Each child gets its parent here and the parent gets the child array below;
            // TreeNodeContentProvider uses both links to walk the tree.
            att.setParent(n);
            attributes.add(att);
            att = new TreeNode("Customer: " + l.getCustomer());
            att.setParent(n);
            attributes.add(att);
            att = new TreeNode("Expires on: " + License.DATE_FORMATTER.format(l.getExpirationDay()));
            att.setParent(n);
            attributes.add(att);
            // IP and MAC lines are checked separately, so a license can show both, one or neither.
            if (l.getHostidentifier(HostIPs.class).isPresent()) {
                att = new TreeNode("Allowed hosts (by IP): " + l.getHostidentifier(HostIPs.class).get());
                att.setParent(n);
                attributes.add(att);
            }
            if (l.getHostidentifier(HostMACs.class).isPresent()) {
                att = new TreeNode("Allowed hosts (by MAC): " + l.getHostidentifier(HostMACs.class).get());
                att.setParent(n);
                attributes.add(att);
            }
            if (!l.getKnimeId().isEmpty()) {
                att = new TreeNode("Allowed KNIME instance: " + l.getKnimeId());
                att.setParent(n);
                attributes.add(att);
            }
            // One chain: a non-empty allowed-user list wins, otherwise the first positive maximum
            // among client, WebPortal and webservice users is shown, and no line is added if none
            // is positive.
            if (!l.getAllowedUsers().isEmpty()) {
                // Strips every square bracket from the user list's string form, so [u1, u2]
                // becomes u1, u2.
                att =
                    new TreeNode("Allowed users: "
                        + l.getAllowedUsers().toString().replaceAll("[\\[\\]]", ""));
                att.setParent(n);
                attributes.add(att);
            } else if (l.getMaximumClientUsers() > 0) {
                att = new TreeNode("Maximum client users: " + l.getMaximumClientUsers());
                att.setParent(n);
                attributes.add(att);
            } else if (l.getMaximumWebPortalUsers() > 0) {
                att = new TreeNode("Maximum WebPortal users: " + l.getMaximumWebPortalUsers());
                att.setParent(n);
                attributes.add(att);
            } else if (l.getMaximumWebserviceUsers() > 0) {
                att = new TreeNode("Maximum webservice users: " + l.getMaximumWebserviceUsers());
                att.setParent(n);
                attributes.add(att);
            }
            if (!l.getComment().isEmpty()) {
                att = new TreeNode("Comment: " + l.getComment());
                att.setParent(n);
                attributes.add(att);
            }
            n.setChildren(attributes.toArray(new TreeNode[attributes.size()]));
        }
        return licenses.toArray(new TreeNode[licenses.size()]);
    }
}
