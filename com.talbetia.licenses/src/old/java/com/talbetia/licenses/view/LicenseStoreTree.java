/*
 * Builds a JFace tree of the licenses in a LicenseStore. Each license becomes a top-level TreeNode
 * whose children are text attributes such as company, customer, expiry, allowed hosts and allowed
 * users. getLicenses sorts licenses so fully valid ones come first, then by name and latest
 * expiry, and can keep only the first valid license per name. The nested label provider derives an
 * icon and a status suffix for license nodes from the same ordered checks, and shows plain text
 * for the attribute nodes.
 */
package com.talbetia.licenses.view;

import com.talbetia.licenses.License;
import com.talbetia.licenses.LicenseStore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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
 * Tree of installed licenses.
 */
public class LicenseStoreTree {

    /** Label provider for licenses in tree */
    private final static class LicenseLabelProvider extends BaseLabelProvider implements ILabelProvider {

        /** {@inheritDoc} */
        @Override
        public Image getImage(final Object element) {
            // Only TreeNodes holding a License get an icon; attribute nodes and anything else fall
            // through to null.
            if (element instanceof TreeNode) {
                final Object value = ((TreeNode)element).getValue();
                if (value instanceof License) {
                    try {
                        final License l = (License)value;
                        final Date now = new Date();
                        // Days left are whole days, truncated toward zero: 36 hours ahead gives
                        // 129600000 / 86400000 = 1, and 2.5 days past gives -2.
                        final long diff = l.getExpirationDate().getTime() - now.getTime();
                        final int dayDiff = (int)(diff / (1000L * 60 * 60 * 24));
                        // The first failing check decides the icon, and every failure maps to
                        // Error; Warning only appears when all checks pass but the remaining days
                        // are below the license's warning period.
                        if (!l.validate()) {
                            return ImageRepository.getIconImage(SharedImages.Error);
                        } else if (dayDiff < 0) {
                            return ImageRepository.getIconImage(SharedImages.Error);
                        } else if (!l.checkHost()) {
                            return ImageRepository.getIconImage(SharedImages.Error);
                        } else if (!l.checkUser()) {
                            return ImageRepository.getIconImage(SharedImages.Error);
                        } else if (!l.checkInstanceID()) {
                            return ImageRepository.getIconImage(SharedImages.Error);
                        } else if (dayDiff < l.getWarningPeriod()) {
                            return ImageRepository.getIconImage(SharedImages.Warning);
                        } else {
                            return ImageRepository.getIconImage(SharedImages.Ok);
                        }
                    } catch (final Exception ex) {
                        // Any exception from the checks, for example a missing expiration date, is
                        // shown as an error rather than breaking the tree.
                        return ImageRepository.getIconImage(SharedImages.Error);
                    }
                }
            }

            return null;
        }

        /** {@inheritDoc} */
        @Override
        public String getText(final Object element) {
            // Same check order as getImage, so the icon and the text suffix agree; with 5 days
            // left and a warning period of 30 the suffix is " (expires in 5 days)".
            if (element instanceof TreeNode) {
                final Object value = ((TreeNode)element).getValue();
                if (value instanceof License) {
                    String comment = "";
                    final License l = (License)value;
                    try {
                        final Date now = new Date();
                        final long diff = l.getExpirationDate().getTime() - now.getTime();
                        final int dayDiff = (int)(diff / (1000L * 60 * 60 * 24));
                        if (!l.validate()) {
                            comment = " (invalid)";
                        } else if (dayDiff < 0) {
                            comment = " (expired)";
                        } else if (!l.checkHost()) {
                            comment = " (unlicensed host)";
                        } else if (!l.checkUser()) {
                            comment = " (unlicensed user)";
                        } else if (!l.checkInstanceID()) {
                            comment = " (unlicensed installation)";
                        } else if (dayDiff < l.getWarningPeriod()) {
                            comment = " (expires in " + dayDiff + " days)";
                        }  
                    } catch (final Exception ex) {
                        // A failure while checking is shown like a license that fails validation.
                        comment = " (invalid)";
                    }
                    
                    // The floating marker is added after any status suffix, including for invalid
                    // or expired licenses.
                    if (l.isFloatingLicense()) {
                        comment += " - floating license";
                    }
                    return l.getLicenseName().toString() + comment;
                }
                // Attribute child nodes hold plain strings and are shown as they are.
                return value.toString();
            }

            return null;
        }
    }

    /**
     * Its input is the TreeNode array from getLicenses, read through a TreeNodeContentProvider.
     */
    private final TreeViewer m_treeViewer;

    /**
     * @param parent composite to display tree in
     * @param style SWT style flags
     * @param showAll whether to show all licenses (<code>true</code>) or
     *            only the newest valid one per license name (
     *            <code>false</code>)
     */
    public LicenseStoreTree(final Composite parent, final int style, final boolean showAll) {
        m_treeViewer = new TreeViewer(parent, style);
        m_treeViewer.setContentProvider(new TreeNodeContentProvider());
        m_treeViewer.setLabelProvider(new LicenseLabelProvider());

        // The constructor always reads the default store; refresh can show any store passed in.
        m_treeViewer.setInput(getLicenses(LicenseStore.getDefaultStore(), showAll));
    }

    /** @return underlying SWT component */
    public Control getControl() {
        return m_treeViewer.getControl();
    }

    /** Refresh list of licenses */
    public void refresh(final LicenseStore store, final boolean showAll) {
        // Replaces the whole input with freshly built nodes, then refreshes the viewer.
        m_treeViewer.setInput(getLicenses(store, showAll));
        m_treeViewer.refresh();
    }

    /**
     * @param store store holding the licenses to show
     * @param showAll whether to show all licenses (<code>true</code>) or
     *            only the newest valid one per license name (
     *            <code>false</code>)
     * @return tree representation of licenses
     */
    private static TreeNode[] getLicenses(final LicenseStore store, final boolean showAll) {
        // A new formatter per call, used only inside this method.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final List<License> allLicenses = new ArrayList<>(store.size());
        for (License l : store) {
            allLicenses.add(l);
        }
        // Sort order: licenses passing checkAll come before those failing it, then by name text,
        // then the latest expiration first within one name.
        Collections.sort(allLicenses, new Comparator<License>() {
            @Override
            public int compare(final License l1, final License l2) {
                if (l1.checkAll() && !l2.checkAll()) {
                    return -1;
                } else if (!l1.checkAll() && l2.checkAll()) {
                    return 1;
                }
                int diff = l1.getLicenseName().toString().compareTo(l2.getLicenseName().toString());
                if (diff != 0) {
                    return diff;
                }
                // newest version first
                return l2.getExpirationDate().compareTo(l1.getExpirationDate());
            }
        });

        // Relies on the sort: licenses with the same name and passing checkAll are adjacent, with
        // the latest expiration first.
        if (!showAll) {
            // remove duplicates
            License previous = null;
            for (final Iterator<License> it = allLicenses.iterator(); it.hasNext();) {
                final License l = it.next();
                // A license is dropped only if the last kept license has the same name and passes
                // checkAll. Example: two valid licenses named X keep only the one expiring later.
                // An invalid license is removed when it directly follows a kept valid one with the
                // same name; after an invalid one, the next license is always kept.
                if (previous == null || !previous.getLicenseName().equals(l.getLicenseName()) || !previous.checkAll()) {
                    previous = l;
                } else {
                    it.remove();
                }
            }
        }

        // One top-level node per remaining license, in sorted order.
        final List<TreeNode> licenses = new ArrayList<>();
        for (final License l : allLicenses) {
            final TreeNode n = new TreeNode(l);
            licenses.add(n);

            final List<TreeNode> attributes = new ArrayList<>();

            // add some nice children

            TreeNode att = new TreeNode("Company: " + l.getCompany());
            // Each child links back to its parent node so the content provider can navigate upward
            // as well as down.
            att.setParent(n);
            attributes.add(att);

            att = new TreeNode("Customer: " + l.getCustomer());
            att.setParent(n);
            attributes.add(att);

            att = new TreeNode("Expires on: " + dateFormat.format(l.getExpirationDate()));
            att.setParent(n);
            attributes.add(att);

            // Host restrictions are listed only for non-floating licenses.
            if (!l.isFloatingLicense()) {
                if (l.getHostIPs().size() > 0) {
                    // The list's toString gives "[a, b]"; removing the brackets leaves "a, b".
                    att = new TreeNode("Allowed hosts (by IP): " + l.getHostIPs().toString().replaceAll("[\\[\\]]", ""));
                    att.setParent(n);
                    attributes.add(att);
                }

                if (l.getHostMACs().size() > 0) {
                    att = new TreeNode("Allowed hosts (by MAC): " + l.getHostMACs().toString().replaceAll("[\\[\\]]", ""));
                    att.setParent(n);
                    attributes.add(att);
                }
            }

            if (!l.getKnimeId().isEmpty()) {
                att = new TreeNode("Allowed KNIME instance: " + l.getKnimeId());
                att.setParent(n);
                attributes.add(att);
            }

            // An explicit user list takes precedence over a user count; when the list is empty and
            // the count is 0, no user line is added.
            if (l.getAllowedUsers().size() > 0) {
                att = new TreeNode("Allowed users: " + l.getAllowedUsers().toString().replaceAll("[\\[\\]]", ""));
                att.setParent(n);
                attributes.add(att);
            } else if (l.getNumberOfUsers() > 0) {
                att = new TreeNode("Allowed users: " + l.getNumberOfUsers());
                att.setParent(n);
                attributes.add(att);
            }

            if (l.getComment().length() > 0) {
                att = new TreeNode("Comment: " + l.getComment());
                att.setParent(n);
                attributes.add(att);
            }

            // Children are attached only after all attribute nodes are collected, so each license
            // node gets between 3 and 8 children.
            n.setChildren(attributes.toArray(new TreeNode[attributes.size()]));
        }

        // Used as the viewer's input array; an empty store gives an empty array.
        return licenses.toArray(new TreeNode[licenses.size()]);
    }
}
