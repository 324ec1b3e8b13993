/*
 * Defines one Book-to-Book transformation; IDENTITY returns the given book unchanged.
 */
package app.daisy;

import nl.siegmann.epublib.domain.Book;

public interface BookTransform {
    public static final BookTransform IDENTITY = new BookTransform() {
        @Override // app.daisy.BookTransform
        public Book apply(Book book) {
            return book;
        }
    };

    Book apply(Book book);
}
