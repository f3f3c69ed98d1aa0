delete from ld_archive_entry where ld_archiveid in (select ld_id from ld_archive where ld_deleted > 0);
delete from ld_archive where ld_deleted > 0;
