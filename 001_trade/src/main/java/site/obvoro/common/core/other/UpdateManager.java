package site.obvoro.common.core.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;

/**
 * Brings the books up to date with the changes of a bill: the books are added first (with the
 * month they are kept for), then the changes; execute hands every change to each book that
 * accepts it, in the order they were added, and then lets each book write its totals.
 */
public class UpdateManager {
    private final IHandle handle;
    private String bookMonth;
    private final List<IBook> books = new ArrayList<>();
    private final List<IBookData> items = new ArrayList<>();

    public UpdateManager(IHandle handle) {
        this.handle = handle;
    }

    public IHandle getHandle() {
        return handle;
    }

    /** Month (yyyyMM) of the books. */
    public String getBookMonth() {
        return bookMonth;
    }

    /**
     * Set the month before adding books, since a book's init may read it from the manager.
     */
    public UpdateManager setBookMonth(String bookMonth) {
        this.bookMonth = bookMonth;
        return this;
    }

    public <T extends IBook> T addBook(T book) {
        books.add(book);
        // init runs when the book is added, after it is already in the list.
        book.init(this);
        return book;
    }

    /** Adds a change; returned so that the caller fills it in. */
    public <T extends IBookData> T add(T data) {
        items.add(data);
        return data;
    }

    public boolean execute() throws DataException {
        // Changes go in the order they were added. One change can update several books when more
        // than one accepts it.
        for (IBookData data : items) {
            for (IBook book : books) {
                if (book.accept(data))
                    book.update(data);
            }
        }
        // Books save only after every change is taken in. If an update throws, no book saves.
        for (IBook book : books)
            book.save();
        // Cleared only after every save succeeds. After an exception the changes remain and would
        // be handed over again on the next execute.
        items.clear();
        return true;
    }

}
