/*
 * A SearchListener that lets a pass run until advance has been called a target number of times.
 * prepareSearch zeroes currentCount. When the viewer's file name or the type differs from the last
 * pass, it also clears the shared seen set and list model and sets both counts to -1. startSearch
 * records the type and sets targetCount to matchCount floored at 0. Each advance below the target
 * raises currentCount, and also matchCount on a changed pass; at the target it scrolls the list to
 * its last row and returns true.
 */
package org.jpedal.inspector;

import java.util.HashSet;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.text.NumberFormatter;

import org.jpedal.PageViewer;
import org.jpedal.search.SearchListener;

final class SearchResultTracker implements SearchListener {
   private final PageViewer owner;
   private final NumberFormatter formatter;
   private final JFormattedTextField pageField;
   private final JSlider pageSlider;
   private int selectedIndex = -1;
   private int matchCount;
   private int currentCount;
   /**
    * With -1 the target is never reached, since currentCount starts at 0 and only grows, so
    * advance and isDone report no end.
    */
   private int targetCount = -1;
   private String lastText = "";
   private boolean changed;
   private final TreeSet matches;
   private final JList list;
   private final HashSet seen;

   SearchResultTracker(PageViewer owner, NumberFormatter formatter, JFormattedTextField pageField, JSlider pageSlider, TreeSet matchesTreeSet, JList list, HashSet seen) {
      this.owner = owner;
      this.formatter = formatter;
      this.pageField = pageField;
      this.pageSlider = pageSlider;
      this.matches = matchesTreeSet;
      this.list = list;
      this.seen = seen;
   }

   final void reset() {
      this.matches.clear();
      // The formatter maximum, the field and the slider's maximum and value all take matchCount,
      // leaving the slider at its end.
      this.formatter.setMaximum(this.matchCount);
      this.pageField.setValue(this.matchCount);
      this.pageSlider.setMaximum(this.matchCount);
      this.pageSlider.setValue(this.matchCount);
   }

   final void setTarget(int target) {
      this.targetCount = target;
      // Re-decoding the current page runs a new pass toward the new target.
      this.owner.decodePage(this.owner.getPageNumber());
      this.owner.repaint();
   }

   @Override
   public final String getSearchText() {
      return "";
   }

   @Override
   public final void setSearchText(String searchText) {
   }

   @Override
   public final boolean isActive() {
      return true;
   }

   @Override
   public final boolean advance() {
      if (this.currentCount == this.targetCount) {
         int lastIndex = this.list.getModel().getSize() - 1;
         if (lastIndex >= 0) {
            this.list.ensureIndexIsVisible(lastIndex);
         }

         return true;
      } else {
         if (this.changed) {
            ++this.matchCount;
         }

         ++this.currentCount;
         return false;
      }
   }

   @Override
   public final void startSearch(int type) {
      this.selectedIndex = type;
      // Lifts the -1 left by a changed prepareSearch to 0, so a fresh pass has target 0 and
      // advance returns true on its first call.
      this.matchCount = Math.max(this.matchCount, 0);
      this.targetCount = this.matchCount;
   }

   @Override
   public final void prepareSearch(int type) {
      String text = this.owner.getFileName();
      this.changed = !this.lastText.equals(text) || this.selectedIndex != type;
      if (this.changed) {
         this.seen.clear();
         ((DefaultListModel)this.list.getModel()).clear();
         this.matchCount = -1;
         this.targetCount = -1;
         this.lastText = text;
      }

      this.currentCount = 0;
   }

   /** the stepper has let through the operators it was asked for */
   @Override
   public final boolean isDone() {
      return this.currentCount == this.targetCount;
   }

   @Override
   public final void setProgress(int currentFont) {
   }

   @Override
   public final void setLimit(int i) {
   }

   @Override
   public final void addError(String message) {
   }

   @Override
   public final boolean hasErrors() {
      return false;
   }

   @Override
   public final void appendLine(String token) {
   }
}
